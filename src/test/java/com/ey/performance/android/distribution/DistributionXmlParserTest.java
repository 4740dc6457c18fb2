/*
 * Feeds small XML documents as byte streams to DistributionXmlParser's static methods. One test
 * parses an issue list, an entitlement verification, a manifest and a status response, and checks
 * their typed fields. The other checks two failure cases: a truncated document and a FAILURE
 * result both raise DistributionParserException, while a FAILURE status parse returns false.
 */
package com.ey.performance.android.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.model.DistributionState;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.DownloadPriority;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.utils.Version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistributionXmlParserTest {

	private static InputStream xml(String s) {
		// getBytes uses the platform default charset; every document here is plain ASCII, so the
		// bytes are the same under any common default.
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void readsIssuesVerificationAndManifest() throws Exception {
		// The unknown element with a nested child checks that unrecognised content is skipped
		// without disturbing the fields around it.
		List<FolioDescriptor> issues = DistributionXmlParser.parseFolioCollectionXml(xml(
				"<result status=\"SUCCESS\"><issues><issue id=\"f1\" productId=\"p1\"><magazineTitle>Mag</magazineTitle>"
				+ "<serverVersion>3</serverVersion><targetDimensions>768x1024</targetDimensions><formatVersion>2.1</formatVersion>"
				+ "<distributionState>production</distributionState><date>2014-01-02T03:04:05Z</date><unknown><x/></unknown>"
				+ "</issue></issues></result>"));
		FolioDescriptor issue = issues.get(0);
		assertEquals("f1", issue.id);
		assertEquals("p1", issue.productId);
		assertEquals("Mag", issue.magazineTitle);
		assertEquals(Integer.valueOf(3), issue.serverVersion);
		// The text 768x1024 is expected as TargetDimension(1024, 768), with the two numbers in the
		// reverse of their order in the text.
		assertEquals(new TargetDimension(1024, 768), issue.targetDimensions);
		assertEquals(new Version(2, 1), issue.formatVersion);
		assertEquals(DistributionState.PRODUCTION, issue.distributionState);
		// The Z suffix fixes the time zone, so the expected milliseconds do not depend on the test
		// machine's zone.
		assertEquals(1388631845000L, issue.date.getTime());
		// The issue carries no element marking it free, and isFree comes out false.
		assertFalse(issue.isFree);

		EntitlementVerificationResponse verification = DistributionXmlParser.parseEntitlementVerificationResponse(xml(
				"<result status=\"SUCCESS\"><downloadCompleteNonce>n1</downloadCompleteNonce>"
				+ "<issue id=\"f1\"><downloadSize>500</downloadSize></issue></result>"));
		assertEquals("n1", verification.downloadCompleteNonce);
		// The verification's issue element fills the nested folio descriptor, with downloadSize
		// parsed into a Long.
		assertEquals(Long.valueOf(500), verification.folioDescriptor.downloadSize);

		// In the manifest, section and article fields come from attributes rather than child
		// elements, and the lowercase priority text maps to HIGH.
		FolioDescriptor manifest = DistributionXmlParser.parseManifestResponse(xml(
				"<result status=\"SUCCESS\"><sections><section name=\"s1\" serverVersion=\"2\"/></sections><articles>"
				+ "<article id=\"a1\" serverId=\"srv1\" serverVersion=\"4\" downloadSize=\"10\" md5=\"abc\" section=\"s1\" downloadPriority=\"high\" index=\"0\"/>"
				+ "</articles></result>"));
		ArticleDescriptor article = manifest.articleDescriptors.get(0);
		assertEquals("srv1", article.serverId);
		assertEquals(Long.valueOf(10), article.downloadSize);
		assertEquals(DownloadPriority.HIGH, article.downloadPriority);
		assertEquals("s1", manifest.sectionDescriptors.get(0).name);
		assertTrue(DistributionXmlParser.parseStatusResponse(xml("<result status=\"SUCCESS\"/>")));
	}

	@Test
	public void malformedOrFailedDocumentsAreRejected() {
		try {
			// The issue list is cut off before its closing tags, so parsing must throw instead of
			// returning a partial list.
			DistributionXmlParser.parseFolioCollectionXml(xml("<result status=\"SUCCESS\"><issues><issue id=\"f1\">"));
			fail();
		} catch (DistributionParserException expected) {
		}
		try {
			// The ticket element is well formed, but the FAILURE status alone makes parsing throw.
			DistributionXmlParser.parseTicketResponse(xml("<result status=\"FAILURE\"><ticket>t</ticket></result>"));
			fail();
		} catch (DistributionParserException expected) {
		}
		// The status parser reports FAILURE as false instead of throwing.
		assertFalse(DistributionXmlParser.parseStatusResponse(xml("<result status=\"FAILURE\"/>")));
	}
}
