package com.lorsavia.webreader.view.data.response;

/**
 * Common result of every service operation.
 */
public class WSBase
{
}
