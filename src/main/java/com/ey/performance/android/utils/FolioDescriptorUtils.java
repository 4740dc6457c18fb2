package com.ey.performance.android.utils;

import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils extends Object
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils()
    {
        // Empty constructor for Dagger
    }

    /**
     * Evaluates the most restrictive supported orientation(s) of a folio based on the lowest common denominator among
     * the available article descriptors (i.e. a single restricted article makes the entire folio).
     * 
     * @param folioDescriptor to evaluate
     * @return most restricted orientations available
     */
    public SupportedOrientations evaluateSupportedOrientations(final FolioDescriptor folioDescriptor)
    {
        // Stays null when the folio has no article descriptors.
        SupportedOrientations supportedOrientations = null;

        if (!folioDescriptor.articleDescriptors.isEmpty())
        {
            // Seeds with the first article's orientations, so the first pass of the loop combines
            // that article with itself.
            supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor article : folioDescriptor.articleDescriptors)
            {
                // Articles with no orientations do not narrow the result.
                if (article.orientations != null)
                {
                    supportedOrientations =
                            SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations,
                                    article.orientations);
                    // NONE is treated as final, so the remaining articles are not examined.
                    if (supportedOrientations == SupportedOrientations.NONE)
                    {
                        break;
                    }
                }
            }
        }

        return supportedOrientations;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor)
    {
        // A folio the library model does not know is reported as not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        return folio == null ? false : folio.isViewable();
    }

    public boolean isStage(FolioDescriptor folioDescriptor)
    {
        // A non-empty subpath is what marks a folio as a stage folio.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
