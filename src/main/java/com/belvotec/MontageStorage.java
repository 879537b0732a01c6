/*
 * Builds the file paths for montage projects on external storage, and copies, deletes, lists and
 * checks those files. setProjectName must run first: the static folder and suffix it sets feed
 * every path builder. Project data, thumbnails and resized layer images live directly in the app
 * directory, each file name prefixed by the project name. The final image goes under Pictures in a
 * sub-folder of the same name. ProjectFileFilter and the "_project.dat" suffix are what
 * listProjectNames relies on to find projects.
 */
package com.belvotec;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * UTILITY CLASS FOR MONTAGE/ PROJECT SAVE FUNCTIONALITY
 * sets up and cleans up file directories & individual files, verifies if they exist etc.
 */

public class MontageStorage
{
    /**
     * Example: setProjectName("Foo") gives projectFolder "Foo/" and imageSuffix "_Foo.jpg".
     */
    static String projectFolder;
    static String imageSuffix;
    public static void setProjectName( String aString )
    {
        projectFolder = aString + "/";
        imageSuffix = "_" + aString + ".jpg";
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state. A read-only mount or any other state gives
     * false.
     */
    static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) ) return true;
        else return false;
    }

    /** Returns the (sub) directory where the entire project is stored
     *  All project files are located directly within this directory */
    public static File getAppDirectory()
    {
        return new File( Environment.getExternalStorageDirectory(), projectFolder );
    }

    public static String getPicturesRelativePath()
    {
        return "Pictures/" + projectFolder;
    }

    /** Returns the (sub) directory where the final image *.jpg is stored */
    public static File getPicturesDirectory()
    {
        return new File( Environment.getExternalStorageDirectory(), getPicturesRelativePath() );
    }

    /** Returns the absolute file path of the pictures Directory */
    public static String getPicturesDirectoryPath()
    {
        return getPicturesDirectory().getAbsolutePath() + File.separator;
    }

    /** composite image path inside the pictures directory */
    public static String getImagePath( String aFileName )
    {
        // Example: with the project set to "Foo", getImagePath("m1") gives
        // <external>/Pictures/Foo/m1_Foo.jpg.
        return getPicturesDirectoryPath() + aFileName + imageSuffix;
    }

    /** Create the application directory & pictures directory (if they don't exist yet) */
    static boolean createDirectories()
    {
        // exists() is checked before mkdirs() because mkdirs() returns false for a directory that
        // already exists. The first failure returns false, and the pictures directory is then
        // never attempted.
        File lBaseFolder = getAppDirectory();
        if( (!lBaseFolder.exists()) && (!lBaseFolder.mkdirs()) )
        {
            BelvoTec.log( "failed to create application directory on ExternalStorage" );
            return false;
        }

        File lImgFolder = getPicturesDirectory();
        if( (!lImgFolder.exists()) && (!lImgFolder.mkdirs()) )
        {
            BelvoTec.log( "failed to create pictures directory on ExternalStorage" );
            return false;
        }
        return true;
    }

    // helper functions to construct absolute paths for the various project (&composite) files

    public static String getAppDirectoryPath() {
        return getAppDirectory().getAbsolutePath() + File.separator;
    }

    public static String getSavedSessionPath() {
        return getAppDirectoryPath() + ".saved-session";
    }

    public static String getProjectFilePath( String aProjectName ) {
        // Example: getProjectFilePath("m1") gives <app dir>/m1_project.dat. This suffix is what
        // ProjectFileFilter matches and what listProjectNames strips.
        return getAppDirectoryPath() + aProjectName + "_project.dat";
    }

    public static String getLayerFilePath( String aProjectName, int aLayerId ) {
        return getAppDirectoryPath() + aProjectName + "_layer" + aLayerId + ".dat" ;
    }

    public static String getThumbnailPath( String aProjectName ) {
        return getAppDirectoryPath() + aProjectName + "_thumb.jpg";
    }

    public static String getResizedImagePath( String aProjectName, int aLayerId ) {
        return getAppDirectoryPath() + aProjectName + "_" + aLayerId + "_resize.jpg";
    }

    /**
     * Returns false when the source is missing or an IOException occurs. An existing destination
     * is overwritten. Try-with-resources closes both streams even when an exception is thrown, but
     * a failed copy can leave a partial destination file.
     */
    public static boolean copyFile( String fromPath, String toPath )
    {
        try
        {
            File f0 = new File( fromPath );
            File f1 = new File( toPath );
            if( f0.exists() )
            {
                try( InputStream in = new FileInputStream( f0 ); OutputStream out = new FileOutputStream( f1 ) )
                {
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    while( ( len = in.read( buf ) ) > 0 )
                        out.write( buf, 0, len );
                }
                return true;
            }
        }
        catch( IOException e )
        {
            BelvoTec.log( "Could not copy file "+ fromPath + " to file "+ toPath );
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The project file, thumbnail and final image are copied in that order, each only if the one
     * before succeeded. A layer count of zero or less returns false and copies nothing. Layer
     * files are copied only after all three succeed, and their results are ignored, so missing
     * layer files do not change the returned value.
     */
    public static boolean copyProject( String fromProjectName, String toProjectName, int aLayerCount )
    {
        boolean result = false;
        if( aLayerCount > 0 )
        {
            if( copyFile( getProjectFilePath( fromProjectName ), getProjectFilePath( toProjectName ) ) )
                if( copyFile( getThumbnailPath( fromProjectName ), getThumbnailPath( toProjectName ) ) )
                    if( copyFile( getImagePath( fromProjectName ), getImagePath( toProjectName ) ) )
                        result = true;
        }

        if( result )
            for( int i=0; i<aLayerCount; ++i )
            {
                copyFile( getLayerFilePath( fromProjectName, i ), getLayerFilePath( toProjectName, i ) );
                copyFile( getResizedImagePath( fromProjectName, i ), getResizedImagePath( toProjectName, i ) );
            }

        return result;
    }

    /**
     * Deletes a fixed set of paths: the three main files plus layer and resized files for indices
     * 0 to 99, whatever the project's real layer count. The results of delete are ignored, so
     * missing files are skipped silently.
     */
    public static void deleteProject( String aProjectName )
    {
        ArrayList<String> lFileList = new ArrayList<String>();
        lFileList.add( getProjectFilePath( aProjectName ) );
        lFileList.add( getThumbnailPath( aProjectName ) );
        lFileList.add( getImagePath( aProjectName ) );
        // collect the file names of up to 100 layers to delete
        for( int i=0; i<100; ++i )
        {
            lFileList.add( getLayerFilePath( aProjectName, i ) );
            lFileList.add( getResizedImagePath( aProjectName, i ) );
        }

        for( String lFileName : lFileList )
        {
            File lFile = new File( lFileName );
            lFile.delete();
        }
    }

    public static String[] listProjectNames()
    {
        // File.list returns null when the directory does not exist or cannot be read. In that case
        // the method returns an empty array.
        String[] fileList = getAppDirectory().list( new ProjectFileFilter() );
        if ( fileList != null )
        {
            // remove "_project.dat" suffix from all file names
            for( int i=0; i<fileList.length; ++i )
                fileList[i] = fileList[i].replace( "_project.dat", "" );
            // Sorting and then copying back to front gives descending order. For example, "a",
            // "c", "b" become "c", "b", "a".
            Arrays.sort( fileList );

            // reverse the sorted order
            String[] lReversed = new String[fileList.length];
            for( int i=0; i<fileList.length; ++i )
                lReversed[i] = fileList[fileList.length-i-1];

            return lReversed;
        }
        return new String[0];
    }

    /** Returns true if the file or directory denoted by this abstract pathname exists. */
    public static Boolean fileExists( String aPath )
    {
        Boolean lExists = false;

        if( aPath == null )
        {
            BelvoTec.log( "path == null" );
        }
        else
        {
            try { lExists = new File( aPath ).exists(); }

            catch( Exception lEx )
            {
                BelvoTec.log( "Couldn't check whether file exists "+ aPath +" (exception: "+ lEx.toString() +")" );
            }

        }

        return lExists;
    }

}
