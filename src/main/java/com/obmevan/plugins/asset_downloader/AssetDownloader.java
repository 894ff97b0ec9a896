package com.obmevan.plugins.asset_downloader;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.logging.Logger;

import static java.util.logging.Level.INFO;

import jodd.io.FileNameUtil;
import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Downloads an element to a flat file in the destination directory and reports progress to
 * registered callbacks after every buffer written.
 */
public class AssetDownloader {
    
    private static final Logger LOGGER = Logger.getLogger(AssetDownloader.class.getName());
    
    private static final int DEFAULT_BUFFER_SIZE = 124000;
    
    private final File _destinationDirectory;
     
    private Callback.Set<Progress> _callbacks = new Callback.Set<>();
    
    private Logger _logger = LOGGER;
    
    private Progress _currentProgress;
    
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    @Data
    public static class Progress {
        
        /**
         * The total amount downloaded to the local file (bytes)
         */
        long _totalDownloaded;

        /**
         * The expected total size of the file download (bytes)
         */
        long _targetFilesize;
        
        Element _sourceAsset;
    
        URL _sourceURL;

        File _targetFile;
        
        Asset _targetAsset;
        
        public double getProgress() {
            // Fraction from 0 to 1, e.g. 500 of 2000 bytes gives 0.25. If the server sends no
            // length, getContentLengthLong gives -1 and the result is negative.
            return (1D / _targetFilesize) * _totalDownloaded;
        }
        
        /**
         * Lets bean tools map the constructor arguments to properties, since the fields themselves
         * carry underscore prefixes.
         */
        @ConstructorProperties(value = {
            "totalDownloaded", "targetFilesize", "sourceAsset", "sourceURL", "targetFile", "targetAsset"
        })
        public Progress(long totalDownloaded, long targetFilesize, Element sourceAsset, 
            URL sourceURL, File targetFile, Asset targetAsset) 
        {
            super();
            
            _totalDownloaded = totalDownloaded;
            _targetFilesize = targetFilesize;
            _sourceAsset = sourceAsset;
            _sourceURL = sourceURL;
            _targetFile = targetFile;
            _targetAsset = targetAsset;
        }
    }
    
    public AssetDownloader(File $destinationDirectory) {
        super();
        
        _destinationDirectory = $destinationDirectory;
    }
    
    public void addCallback(Callback<Progress> $callback) {
        _callbacks.add($callback);
    }
    
    /**
     * Returns the most recent progress measurement
     * @return 
     */
    public Optional<Progress> getProgress() {
        return Optional.fromNullable(_currentProgress);
    }
    
    /**
     * Downloads the given asset to a local file in the destination directory, 
     * returning an Asset object representing the local file on disk.
     * 
     * The source asset can be an Asset or RemoteAsset instance, but if an Asset
     * instance is given, the source URL must be provided.
     * 
     * @param $sourceURL
     * @param $sourceAsset
     * @return
     * @throws IOException 
     */
    public Asset downloadAsset(final String $sourceURL, final Element $sourceAsset) 
        throws IOException, InterruptedException 
    {
        // The local asset is resolved before any connection is opened, so a source with no usable
        // filename fails without network traffic.
        Asset localAsset = getLocalAssetForDownload($sourceAsset);
        
        URL url = getActualDownloadURL($sourceURL, $sourceAsset);
        
        _logger.log(INFO, "Downloading from URL: [{0}]", url);
        _logger.log(INFO, "Downloading to file: [{0}]", localAsset.getFile());

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        long totalRead = 0;
        
        int read = -1;
        
        // An existing file at this path is overwritten, not appended to.
        FileOutputStream out = new FileOutputStream(localAsset.getFile());
        
        try {
            // The interrupt check runs only after a read returns, so a read that blocks delays
            // noticing the interrupt until data or end of stream arrives.
            while(( read = connection.getInputStream().read(buffer) ) > -1) {
                if ( Thread.interrupted() ) {
                    // The partly written file is left on disk. The finally block still closes the
                    // output stream.
                    connection.disconnect();
                    
                    throw new InterruptedException("Download of [" + url + "] was interrupted");
                }
                
                totalRead += read;
                
                out.write(buffer, 0, read);
                
                // A new Progress is built for each buffer because its fields are final. The target
                // size is asked of the connection every time.
                _currentProgress = new Progress(
                    totalRead, // Total downloaded
                    connection.getContentLengthLong(), // The predicted total size of the content when complete (in bytes)
                    $sourceAsset, // The asset giving rise to this download
                    url,  // The URL which was used as the source for this asset
                    localAsset.getFile(), // The currently transient download file
                    localAsset
                );
                
                _callbacks.on(_currentProgress);
            }
        } finally {
            out.close();
            connection.disconnect();
        }
            
        return localAsset;
    }
    
    /**
     * Returns a URL representing the actual download URL for the given asset.
     * 
     * @param $sourceURL The base URL used as the source for the given asset. This 
     *  is ignored if the source asset is an instance of RemoteAsset
     * 
     * @param $sourceAsset
     * @return
     * @throws MalformedURLException 
     */
    protected URL getActualDownloadURL(final String $sourceURL, final Element $sourceAsset) throws MalformedURLException {
        String downloadURL = null;
        
        // A base URL is used only when an Asset comes with one. A RemoteAsset ignores it. An Asset
        // without a base URL reaches the empty check and is rejected.
        if ( $sourceAsset instanceof Asset && $sourceURL != null ) {
            Asset asset = (Asset)$sourceAsset;
            
            downloadURL = $sourceURL;
            
            if ( downloadURL.endsWith("/") ) {
                downloadURL = downloadURL.substring(0, downloadURL.length() - 1);
            }
            
            downloadURL += "/" + Strings.nullToEmpty(asset.getPath()).replaceFirst("^/", "");
        } else if ( $sourceAsset instanceof RemoteAsset ) {
            RemoteAsset asset = (RemoteAsset)$sourceAsset;
            
            downloadURL = asset.getDownloadURL();
        }
        
        if ( Strings.isNullOrEmpty(downloadURL) ) {
            throw new IllegalArgumentException("Cannot download provided asset");
        }
        
        try {
            return new URL(downloadURL);
        } catch (MalformedURLException $exception) {
            // Covers input with no protocol, such as "host/a.mp4". If the prefixed form is also
            // malformed, that second MalformedURLException propagates.
            return new URL("http://" + downloadURL); // Retry with an HTTP prefix
        }
    }
    
    protected Asset getLocalAssetForDownload(final Element $remoteAsset) {
        String filename = null;
        
        Asset local = new Asset();
        
        // MediaAsset is checked inside the Asset branch so that media metadata is carried over to
        // the local copy. Other Asset kinds get a plain Asset.
        if ( $remoteAsset instanceof Asset ) {
            Asset remoteAsset = (Asset)$remoteAsset;
            
            filename = remoteAsset.getPath();
            
            if ( remoteAsset instanceof MediaAsset ) {
                MediaAsset remoteMediaAsset = (MediaAsset)remoteAsset;
                
                MediaAsset localMediaAsset = new MediaAsset();
                localMediaAsset.setAudio(remoteMediaAsset.getAudio());
                localMediaAsset.setVideo(remoteMediaAsset.getVideo());
                localMediaAsset.setMediaType(remoteMediaAsset.getMediaType());
                localMediaAsset.setDuration(remoteMediaAsset.getDuration());

                local = localMediaAsset;
            }
            
            local.setMimeType(remoteAsset.getMimeType());
        } else if ( $remoteAsset instanceof RemoteAsset ) {
            RemoteAsset remoteAsset = (RemoteAsset)$remoteAsset;
            
            filename = remoteAsset.getDownloadURL();
            
            local.setMimeType(remoteAsset.getMimeType());
        }
        
        if ( Strings.isNullOrEmpty(filename) ) {
            throw new IllegalArgumentException("Cannot determine local asset filename");
        }
        
        // Only the last name segment is kept. Two sources with the same file name in different
        // directories map to the same local file.
        filename = FileNameUtil.getName(filename); // Downloads are flat
        
        local.setID($remoteAsset.getID());
        local.setName($remoteAsset.getName());
        local.setPath(new File(_destinationDirectory.getAbsoluteFile(), filename).getAbsolutePath());
        // The creation date records when the local record is made, not when the source was
        // created.
        local.setCreationDate(new Date());

        return local;
    }
    
    protected Callback.Set<Progress> getCallbacks() {
        return _callbacks;
    }
    
    public void setLogger(Logger $logger) {
        _logger = $logger;
    }
    
    protected Logger getLogger() {
        return _logger;
    }
    
    /**
     * Keeps copies in a cache directory keyed by URL and reuses them while the server's
     * Last-Modified time is not newer than the cached file.
     */
    public static class WithCache extends AssetDownloader {
        
        private final File _cacheDirectory;
        
        public WithCache(File $cacheDirectory, File $destinationDirectory) {
            super($destinationDirectory);

            _cacheDirectory = $cacheDirectory;
        }
        
        @Override
        public Asset downloadAsset(final String $sourceURL, final Element $sourceAsset) 
            throws IOException, InterruptedException 
        {
            if ( !_cacheDirectory.exists() ) {
                _cacheDirectory.mkdirs();
            }
            
            URL url = getActualDownloadURL($sourceURL, $sourceAsset);
            
            File cachedFile = getCachedFileForURL(url);
            
            Asset localAsset = getLocalAssetForDownload($sourceAsset);
            
            // Checking freshness costs a HEAD request on every call whose cache file already
            // exists.
            if ( needsFreshDownload(cachedFile, url) ) {
                getLogger().log(INFO, "Downloading fresh copy of URL: [{0}]", url);
                
                // On a stale refresh the old cache file is still present at this point and is
                // replaced.
                cacheAssetToFile(super.downloadAsset($sourceURL, $sourceAsset), cachedFile);
            } else {
                getLogger().log(INFO, "Retrieving cached copy of URL: [{0}]", url);
                
                // The copy runs when the local file is missing or the cache file is not older than
                // it. Otherwise an existing local file is returned untouched.
                if ( !localAsset.getFile().exists() 
                    || !new Date(cachedFile.lastModified()).before(new Date(localAsset.getFile().lastModified()))) 
                {
                    localAsset.getFile().delete();
                    
                    retrieveAssetFromCache(localAsset, cachedFile);
                } 

                /**
                 * Download was essentially instantaneous - update the progress to show 100%
                 */
                getCallbacks().on(new Progress(
                    cachedFile.length(), // Total downloaded
                    cachedFile.length(), // The predicted total size of the content when complete (in bytes)
                    $sourceAsset, // The asset giving rise to this download
                    url,  // The URL which was used as the source for this asset
                    localAsset.getFile(), // The currently transient download file
                    localAsset
                ));
            }        
            
            return localAsset;
        }
        
        private File getCachedFileForURL(final URL $url) { // Flattens the URL into a single file name
            return new File(_cacheDirectory, 
                $url.toString()
                    .replace("://", "-")
                    .replace("/", "-")
                    .replace(":", "-")
            );
        }

        private static boolean needsFreshDownload(final File $cachedFile, final URL $url) throws IOException {
            if ( !$cachedFile.exists() ) return true;
            
            /**
             * If the time on the HTTP Header for the downloaded file is newer 
             * than the modified time for the cached file, we need a fresh
             * copy. Otherwise, the cached file is good to use as-is.
             */
            return getLastModifiedDate($url).after(new Date($cachedFile.lastModified()));
        }
        
        private static void cacheAssetToFile(final Asset $downloadedAsset, final File $cachedFile) throws IOException {
            Files.copy($downloadedAsset.getFile().toPath(), $cachedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        
        private static void retrieveAssetFromCache(final Asset $downloadedAsset, final File $cachedFile) throws IOException {
            Files.copy($cachedFile.toPath(), $downloadedAsset.getFile().toPath());
        }
        
        private static Date getLastModifiedDate(URL $url) throws IOException {
            HttpURLConnection headConnection = makeHeadConnectionTo($url);

            return new Date(headConnection.getLastModified());
        }

        private static HttpURLConnection makeHeadConnectionTo(URL $url) throws IOException {
            HttpURLConnection headConnection = (HttpURLConnection)$url.openConnection();

            // HEAD fetches only the headers, so the Last-Modified time is read without downloading
            // the body.
            headConnection.setRequestMethod("HEAD");

            headConnection.connect();
            
            // Opening and closing the input stream forces the response to be read. After
            // disconnect, the returned object is used only for the header values already received.
            headConnection.getInputStream().close();

            headConnection.disconnect();
            
            return headConnection;
        }
    }
    
}
