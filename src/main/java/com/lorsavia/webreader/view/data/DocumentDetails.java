/*
 * Carries a document's name and description as a service result, with no accessors.
 */
package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.WSBase;

public class DocumentDetails extends WSBase
{
    private String name;
    private String description;
}
