/*
 * Sorts incoming elements into a SimpleMediaPackage: assets and metadata are attached directly,
 * while tables of contents, scene changes and their entry types are merged into one table of
 * contents held by the package. The constructor reuses the table of contents the finder returns,
 * or else attaches a new one under the key toc, so entries added later always land in an object
 * that is part of the package.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage;

import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.google.common.base.MoreObjects;

import java.util.List;

/**
* This class collects outputs from other processors and adds them to the media package.
 */
public class MediaPackageOutputCollector
{
	private final SimpleMediaPackage _mediaPackage;
	private final TableOfContents _tableOfContents;

	public MediaPackageOutputCollector(SimpleMediaPackage mediaPackage)
	{
		_mediaPackage = mediaPackage;
		_tableOfContents = new MediaPackageOutputFinder(mediaPackage).getTableOfContents().orElseGet(() ->
		{
			final TableOfContents toc = new TableOfContents();
			_mediaPackage.attach("toc", toc);
			return toc;
		});
	}

	public void addElement(Element element)
	{
		if (element instanceof Asset)
		{
			Asset outputAsset = (Asset) element;
			// An asset without an ID is keyed by its file name.
			_mediaPackage.attach(MoreObjects.firstNonNull(element.getID(), outputAsset.getFile().getName()), element);
		}
		else if (element.getType() == Element.TYPE.METADATA)
		{
			Metadata metadataElement = (Metadata) element;
			_mediaPackage.attach(element.getID(), element);
			// A title field renames the package, so the last metadata with a title wins.
			if (metadataElement.has("title"))//is there a title - set it
			{
				_mediaPackage.setTitle((String) metadataElement.get("title"));
			}
		}
		else
		{
			handleTableOfContentsData(element);
		}
	}

	protected void handleTableOfContentsData(Element element)
	{
		// An element matching none of these four types is dropped without notice.
		if (element.getType() == Element.TYPE.TABLE_OF_CONTENTS)
		{
			for (TableOfContents.Entry entry : ((TableOfContents) element).asList())
			{
				_tableOfContents.add(entry);
			}
		}
		else if (element.getType() == Element.TYPE.SCENE_CHANGE)
		{
			// The scene change is converted through a new TableOfContents, and the raw cast only
			// reinterprets its list as entries.
			for (TableOfContents.Entry entry : (List<TableOfContents.Entry>) (List) new TableOfContents((SceneChange) element).asList())
			{
				_tableOfContents.add(entry);
			}
		}
		else if (element.getType() == Element.TYPE.TABLE_OF_CONTENTS_ENTRY)
		{
			TableOfContents.Entry tocEntry = (TableOfContents.Entry) element;
			_tableOfContents.add(tocEntry);
		}
		else if (element.getType() == Element.TYPE.SCENE_CHANGE_ENTRY)
		{
			SceneChange.Entry scEntry = (SceneChange.Entry) element;
			// Only the screenshot, timestamp and source ID carry over from the scene change entry.
			TableOfContents.Entry tocEntry = new TableOfContents.Entry()
				.setScreenshot(scEntry.getScreenshot())
				.setTimestamp(scEntry.getTimestamp())
				.setSourceID(scEntry.getSourceID());
			_tableOfContents.add(tocEntry);
		}
	}
}
