/*
 * Service result with no fields of its own beyond WSBase.
 */
package com.lorsavia.webreader.view.data.response;

public class PagesMetadata extends WSBase
{
}
