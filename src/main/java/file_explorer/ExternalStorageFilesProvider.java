/*
 * Reads a file under the device's external storage root fully into an in-memory byte stream, 1024
 * bytes at a time, and ignores the second argument. A missing file yields null, while other I/O
 * errors from reading or closing propagate to the caller.
 */
package file_explorer;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ExternalStorageFilesProvider implements FilesProviderManager.FilesProvider
{
    public ExternalStorageFilesProvider()
    {
    }

    @SuppressWarnings("resource")
    @Override
    public ByteArrayOutputStream getFile(String filePath, String _unused) throws Exception
    {
        ByteArrayOutputStream baos;
        FileInputStream in = null;

        try
        {
            // With a root of /storage/x and a filePath of books/a.mp4, the file opened is
            // /storage/x/books/a.mp4; a filePath that starts with a slash would give a double
            // slash.
            String url = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
            
            File file = new File(url);
            
            if (!file.exists())
            {
                 return null;
            }
            
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            baos = new ByteArrayOutputStream();
            
            int byteCount;
            
            while ((byteCount = in.read(buffer)) != -1)
            {
                baos.write(buffer, 0, byteCount);
            }
        }
         catch (FileNotFoundException e)
        {
             e.printStackTrace();
            return null;
        }
         finally
         {
            if(in != null)
            {
                in.close();
            }
         }

        return baos;
    }
}
