/*
 * A Person element that is read and written under the author tag.
 */
package com.welnovel.gpx;

public class AuthorElement extends Person
{

    public AuthorElement()
    {
    }

    @Override
    public String tagName()
    {
        return "author";
    }
}
