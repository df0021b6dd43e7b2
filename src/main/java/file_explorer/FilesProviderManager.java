/*
 * Maps a provider kind to a FilesProvider that is newly created on every call, and defines that
 * interface plus a stub implementation that always returns null. Callers choose a kind, then call
 * getFile on the provider they get back.
 */
package file_explorer;

import java.io.ByteArrayOutputStream;

public class FilesProviderManager
{
    public enum FilesProviderKind
    {
        FAKE_FILES_PROVIDER,
        ASSETS_FILES_PROVIDER,
        EXTERNAL_STORAGE_FILES_PROVIDER,
        ONLINE_DOMAIN_FILES_PROVIDER
    }
    
    public static FilesProvider getFilesProvider(FilesProviderKind providerKind)
    {
        FilesProvider provider;
        
        switch (providerKind)
        {
            case FAKE_FILES_PROVIDER:
                provider = new FakeFilesProvider();
                break;
            case ASSETS_FILES_PROVIDER:
                provider = new AssetsFilesProvider();
                break;
            case EXTERNAL_STORAGE_FILES_PROVIDER:
                provider = new ExternalStorageFilesProvider();
                break;
            // ONLINE_DOMAIN_FILES_PROVIDER has no case of its own and lands here, so it gets the
            // null-returning stub.
            default:
                provider = new FakeFilesProvider();
                break;
        }
        
        return provider;
    }
    
    public interface FilesProvider
    {
        /**
         * Returns the whole file as bytes, or null when the provider can't supply it.
         */
        public ByteArrayOutputStream getFile (String filePath, String _unused) throws Exception;
    }
    
    public static class FakeFilesProvider implements FilesProvider
    {
        public FakeFilesProvider()
        {
        }
        
        @Override
        public ByteArrayOutputStream getFile(String url, String _unused)
        {
            return null;
        }
    }
}
