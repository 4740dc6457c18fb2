/*
 * Parses an article's Folio.xml manifest from its root directory and applies the result to the
 * article, running as an operation. doWork opens the file through the injected file and stream
 * factories, reads it with the folio XML reader using the binding flag, and updates the article
 * under the operation's key. A missing file or a reader failure is reported to the logging service
 * with an error type, written to the debug log, and rethrown so the operation fails.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.FolioReaderException;
import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Performs the steps related to parsing the Article folio.xml
 *
 */
public class ArticleParse extends Operation<Void> {

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    LoggingService _loggingService;

    /**
     * The article this operation parses and updates; it is also set as the operation's owner.
     */
    private Article _article;

    /**
     * Passed to the XML reader as the right-binding flag for this article.
     */
    boolean _isRightBinding = false;

    public ArticleParse(Article article, boolean isRightBinding) {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(_article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        try {
            File valRoot = _article.getRoot();
            // Joins the root path, the platform separator and "Folio.xml"; for example, root
            // "/data/a1" gives "/data/a1/Folio.xml".
            File xmlFile = _fileUtils.createFile(valRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream input = _streamFactory.createFileInputStream(xmlFile);
            final ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(input, valRoot, _isRightBinding);
            // The parsed descriptor is applied to the article under this operation's key.
            _article.updateWith(_key, descriptor);

        } catch (FileNotFoundException e) {
            // Reports the missing manifest as MISSING_DATA for this issue and article before
            // rethrowing.
            _loggingService.createLogBuilder()
                    .setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object) null);
            throw e;
        } catch (FolioReaderException e) {
            // Reports a parse failure as XML_PARSE; exceptions of other types leave doWork without
            // these reports.
            _loggingService.createLogBuilder()
                    .setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
