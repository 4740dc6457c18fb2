/*
 * Writes an ORMLite configuration file for the viewer's persisted model and operation classes.
 * main passes the CLASSES list to OrmLiteConfigUtil.writeConfigFile, which writes one table
 * configuration per class into ormlite_config.txt.
 */
import com.ey.performance.android.library.operation.FolioArchive;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioUpdate;
import com.ey.performance.android.library.operation.SectionDownload;
import com.ey.performance.android.library.operation.SectionUpdate;
import com.ey.performance.android.library.preview.FolioPreviewRecord;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Only classes in this list get an entry in the written file, so each class that needs a table
	 * configuration must be added here.
	 */
	private static final Class<?>[] CLASSES = new Class[] {
			// all persistable model objects in this viewer
			FolioPreviewRecord.class,
			Folio.class,
			Article.class,
			Section.class,
			OtherFolioPart.class,
			SectionDownload.class,
			FolioDownload.class,
			FolioUpdate.class,
			FolioArchive.class,
			SectionUpdate.class,
			Subscription.class,
			};
	
	public static void main(String[] args) throws Exception {
		// Runs as a standalone program rather than inside the app, and any failure while writing
		// is thrown out of main.
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
