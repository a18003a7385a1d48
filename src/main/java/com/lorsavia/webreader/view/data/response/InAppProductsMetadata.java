/*
 * Service result carrying a list of in-app products as strings, without accessors.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

public class InAppProductsMetadata extends WSBase
{
    private List<String> products;
}
