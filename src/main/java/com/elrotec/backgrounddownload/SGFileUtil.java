package com.elrotec.backgrounddownload;

public class SGFileUtil
{
    /**
     * Joins two path parts with exactly one "/", e.g. "http://cdn/res/" and "/a.bundle" give
     * "http://cdn/res/a.bundle".
     */
    public static String AppendPath( String first, String second )
    {
        while ( first.endsWith( "/" ) )
            first = first.substring( 0, first.length() - 1 );

        while ( second.startsWith( "/" ) )
            second = second.substring( 1 );

        return first + "/" + second;
    }
}
