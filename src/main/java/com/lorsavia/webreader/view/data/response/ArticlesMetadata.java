/*
 * Service result holding an ordered list of articles. The getter hands back the stored list
 * itself, so changes made to it show in this object, and the setter replaces it.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

public class ArticlesMetadata extends WSBase
{
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles()
    {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles)
    {
        this.articles = articles;
    }
}
