/*
 * Reads a file from the application's assets, by a path relative to the asset root, fully into an
 * in-memory byte stream, 1024 bytes at a time, and ignores the second argument. I/O errors are
 * printed, not thrown, so a failed open returns null and a failure partway through returns the
 * bytes read so far.
 */
package file_explorer;

import android.content.Context;

import com.valmevia.application.ValmeviaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsFilesProvider implements FilesProviderManager.FilesProvider
{
    public AssetsFilesProvider()
    {
    }

    @Override
    public ByteArrayOutputStream getFile(String url, String _unused)
    {
        ByteArrayOutputStream baos = null;
        InputStream in = null;
        
        try 
        {
            Context context =  ValmeviaApplication.getAppContext();
            
            in = context.getAssets().open(url);
            byte[] buffer = new byte[1024];
        
            baos = new ByteArrayOutputStream();
            int byteCount;
        
            while ((byteCount = in.read(buffer)) != -1) 
            {
                baos.write(buffer, 0, byteCount);
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The input is closed whether the copy finished or failed.
                if (in != null)
                    in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return baos;
    }
}
