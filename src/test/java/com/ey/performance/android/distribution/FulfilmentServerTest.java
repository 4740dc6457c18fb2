package com.ey.performance.android.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fulfilment.FulfilmentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FulfilmentServerTest {

	@Test
	public void listsTheSampleFoliosAndServesPartsMatchingTheManifest() throws Exception {
		FulfilmentServer server = new FulfilmentServer(new File("stubs/fulfilment-content"), 0);
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getPort() + "/issues";
			List<FolioDescriptor> issues = DistributionXmlParser.parseFolioCollectionXml(get(base + "?accountId=a&targetDimension=768x1024"));
			assertEquals(2, issues.size());
			assertTrue(issues.get(0).isFree);
			assertFalse(issues.get(1).isFree);

			ArticleDescriptor part = DistributionXmlParser.parseManifestResponse(get(base + "/sample-free/manifest/1")).articleDescriptors.get(0);
			byte[] zip = get(base + "/sample-free/articles/" + part.serverId + "/" + part.serverVersion).readAllBytes();
			assertEquals(part.downloadSize.longValue(), zip.length);
			assertEquals(part.md5, BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(zip)));
		} finally {
			server.stop();
		}
	}

	private static InputStream get(String url) throws Exception {
		return new URL(url).openStream();
	}
}
