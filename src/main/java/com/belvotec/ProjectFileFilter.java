/*
 * Accepts only names ending in "_project.dat", the suffix getProjectFilePath writes, so listing
 * the app directory yields one entry per project.
 */
package com.belvotec;

import java.io.File;
import java.io.FilenameFilter;

class ProjectFileFilter implements FilenameFilter
{
    @Override
    public boolean accept( File dir, String name )
    {
        return( name.endsWith( "_project.dat" ) );
    }
}
