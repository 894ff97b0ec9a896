/*
 * Uploads a media package to an SFTP server and returns a new package that describes the remote
 * copy. call() makes a uniquely named root folder, changes into it, and walks the input's outputs.
 * Media files go to one sub-folder and other assets to another. Each table of contents sends its
 * screenshots to a slides folder and its per-source metadata to an enrichment folder. Every upload
 * attaches a copy of its element, with a path relative to the root, to _output, which is then
 * serialized as mediapackage.json. All relative paths depend on the directory change made in
 * call(), so the helpers only work after it.
 */
package com.obmevan.publishing.offline_learning_engine;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.publishing.offline_learning_engine.helpers.SFTPUtility;
import com.obmevan.publishing.offline_learning_engine.helpers.SerializerImpl;
import com.obmevan.publishing.offline_learning_engine.vos.SimpleMediaPackage;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import static java.util.logging.Level.INFO;

public class SFTPMediaPackageUploader implements Callable<MediaPackage> {
  
  private static class FolderNames {
    
    /** This folder will hold media files. */
    public static final String MEDIA = "media";
    
    /** This folder will hold screenshots. */
    public static final String SLIDES = "slides";
    
    /** This folder will hold non-media and non-TOC assets. */
    public static final String ASSETS = "assets";
    
    /** This folder will store enrichments such as the TOC metadata. */
    public static final String ENRICHMENT = "enrichment";
    
  }
  
  private final Callback.Set<SFTPUtility.Progress> _progressCallbacks = new Callback.Set<>();
  private final Element.Serializer _serializer = new SerializerImpl();
  /**
   * Keyed by source ID, and load supplies an empty TOC on first lookup. Entries for the same
   * source from several TableOfContents outputs therefore pile up in one remote TOC, and each
   * later metadata upload for that source also contains the earlier entries.
   */
  private final LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder().build(
      new CacheLoader<String, TableOfContents>() {
        @Override
        public TableOfContents load(String $sourceID) throws Exception {
          return new TableOfContents();
        }
      });
  private final MediaPackage _input;
  private final SFTPUtility _sftp;
  private final Logger _logger;
  private MediaPackage _output;
  
  public SFTPMediaPackageUploader(MediaPackage $input,
                                  SFTPUtility $sftp,
                                  Logger $logger,
                                  Callback<SFTPUtility.Progress> $progressCallback) {
    _input = $input;
    _sftp = $sftp;
    _logger = $logger;
    // This is the only callback registered, and every upload this uploader performs reports
    // progress to it.
    _progressCallbacks.add($progressCallback);
  }
  
  @Override
  public MediaPackage call() throws Exception {
    // The server is asked to change into this folder right after creating it, so every path built
    // below is relative to it.
    String rootFolderName = createFolderName();
    
    _logger.log(INFO, "Creating folder for media package: [{0}]", rootFolderName);
    _sftp.createFolder(rootFolderName);
    _sftp.changeDirectory(rootFolderName);
    
    // The package's root file is the relative folder name, not a local path.
    _output = new SimpleMediaPackage(_input.getTitle(), new File(rootFolderName));
    
    // NOTE: This is not the right way to do this: it would be better to extend MediaPackage's API
    // to provide a Visitor-like mechanism by which facades could, e.g., clone a MediaPackage or
    // replace the existing Element associated with a Reference with a new Element.
    
    for (MediaPackage.Output output : _input.getOutputs().values()) {
      // Outputs whose element is neither an Asset nor a TableOfContents are not uploaded and do
      // not appear in _output.
      if (output.getElement() instanceof Asset) {
        Asset asset = (Asset)output.getElement();
        if (asset instanceof MediaAsset) {
          uploadAsset(asset, asset.getFile().getName(), FolderNames.MEDIA);
        }
        else {
          uploadAsset(asset, asset.getFile().getName(), FolderNames.ASSETS);
        }
      }
      else if (output.getElement() instanceof TableOfContents) {
        TableOfContents tableOfContents = (TableOfContents)output.getElement();
        uploadTableOfContents(tableOfContents, FolderNames.SLIDES, FolderNames.ENRICHMENT);
      }
    }
    uploadMediaPackageJson();
    return _output;
  }
  
  private void uploadAsset(final Asset $asset, final String $fileName, final String $subdirectory) {
    // Create the subfolder if it doesn't exist.
    createSubFolder($subdirectory); 
    // Spaces become underscores, so "my clip.mp4" is stored as media/my_clip.mp4. The log line
    // below still shows the unchanged name.
    String fileName = $fileName.replace(" ", "_");
    _logger.log(INFO, "Uploading asset [{0}] to directory [{1}] with file name [{2}]",
                new Object[] {$asset.getFile(), $subdirectory, $fileName});
    _sftp.uploadFile($asset.getFile(), fileName, $subdirectory, _progressCallbacks);
    String relativeFilePath = $subdirectory + "/" + fileName;
    
    // Create a copy of the asset to attach to this MediaPackage on the remote side.
    Asset localAsset = ((Asset)_serializer.elementFromString($asset.to("")).get());
    localAsset.setPath(relativeFilePath);
    _output.attach(relativeFilePath, localAsset);
  }
  
  private void uploadTableOfContents(TableOfContents $tableOfContents,
                                     String $slidesDirectory,
                                     String $enrichmentDirectory) throws IOException {
    // Create the subfolders if they don't exist.
    createSubFolder($slidesDirectory); 
    createSubFolder($enrichmentDirectory);
    
    for (Map.Entry<String, Collection<TableOfContents.Entry>> tocForSource :
        $tableOfContents.asMap().entrySet()) {
      String sourceID = tocForSource.getKey();
      
      // Create a subfolder for the slides.
      String screenshotFolderPath = $slidesDirectory + "/" +
          StringUtilities.createSafeID(sourceID) + "/";
      _sftp.createFolder(screenshotFolderPath);
      TableOfContents remoteTOC = _remoteTOC.getUnchecked(sourceID);
      
      for (TableOfContents.Entry entry : tocForSource.getValue()) {
        TableOfContents.Entry remoteEntry = new TableOfContents.Entry(entry);
        // When a screenshot is missing, is not an Asset, or has no local file, the copied entry
        // keeps its original screenshot and nothing is uploaded for it.
        if (entry.getScreenshot() != null &&
            entry.getScreenshot() instanceof Asset &&
            ((Asset)entry.getScreenshot()).getFile().exists()) {
          Asset screenshot = (Asset)entry.getScreenshot();
          
          _logger.log(INFO, "Uploading Table of Contents slide [{0}] to directory [{1}]",
                      new Object[] {screenshot.getFile(), screenshotFolderPath});
          // This overload keeps the screenshot's own file name, which is the name used in the path
          // set below.
          _sftp.uploadFile(screenshot.getFile(), screenshotFolderPath, _progressCallbacks);
          
          Asset newScreenshot =
              ((Asset)_serializer.elementFromString(screenshot.to("")).get());
          newScreenshot.setPath(screenshotFolderPath + "/" + screenshot.getFile().getName());
          remoteEntry.setScreenshot(newScreenshot);
        }
        remoteTOC.add(remoteEntry);
      }
      
      // Also upload the TOC metadata.
      String fileName = StringUtilities.createSafeID(sourceID) + ".toc.json";
      // The temp file holds the whole accumulated remote TOC for this source, not just the entries
      // from this pass.
      FileWrapper file = new FileWrapper(File.createTempFile("toc", StringUtilities.createSafeID(sourceID)));
      file.write(remoteTOC.to("").getContent());
      
      _logger.log(INFO, "Uploading TOC metadata to directory [{0}] with file name [{1}]",
                  new Object[] {$enrichmentDirectory, fileName});
      _sftp.uploadFile(file, fileName, $enrichmentDirectory, _progressCallbacks);
      String filePath = $enrichmentDirectory + "/" + fileName;
      // Keyed by "toc:" plus the source ID, so a second TOC for the same source is attached again
      // under the same key.
      _output.attach("toc:" + sourceID, new Asset("application/json", new File(filePath), fileName));
    }
  }
  
  private void uploadMediaPackageJson() throws IOException {
    String fileName = "mediapackage.json";
    FileWrapper file = new FileWrapper(File.createTempFile("mediapackage", "json"));
    // This must run last, after every attach, so the serialized metadata lists all uploaded
    // elements.
    file.write(_serializer.mediaPackageToString(_output).get().getContent());
    
    _logger.log(INFO, "Uploading media package metadata file with file name [{0}]",
                new Object[] {"mediapackage.json"});
    // "." is the root folder because call() changed into it beforehand.
    _sftp.uploadFile(file, "mediapackage.json", ".", _progressCallbacks);
  }
  
  /**
   * The suffix is appended, not replaced. If "abc" exists the name tried next is "abc-2", then
   * "abc-2-3", because i starts at 1 and is raised before each append.
   */
  private String createFolderName() {
    String folderName = StringUtilities.createSafeID(_input.getID());
    int i = 1;
    while (_sftp.fileExists(folderName)) {
      i += 1;
      folderName += "-" + i;
    }
    return folderName;
  }
  
  private void createSubFolder(String $subFolder) {
    // The check is relative to the current root folder, so only the first asset sent to a
    // sub-folder creates it.
    if (!_sftp.fileExists($subFolder)) {
      _logger.log(INFO, "Creating subdirectory [{0}]", new Object[] {$subFolder});
      _sftp.createFolder($subFolder);
    }
  }
  
}
