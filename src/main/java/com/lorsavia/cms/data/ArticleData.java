/*
 * Holds an article's title and body text; code here can read both but can set only the body.
 */
package com.lorsavia.cms.data;

public class ArticleData
{
    private String title;
    private String articleBody;

    public String getTitle()
    {
        return title;
    }

    public String getArticleBody()
    {
        return articleBody;
    }

    public void setArticleBody(String articleBody)
    {
        this.articleBody = articleBody;
    }
}
