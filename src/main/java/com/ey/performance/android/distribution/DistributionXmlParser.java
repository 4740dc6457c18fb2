/*
 * Turns the distribution server's XML answers into folio descriptors, a ticket and a nonce. Every
 * public method goes through read, which checks the root status and then lets readChildren walk
 * the tree recursively into one Result. Issue elements become entries of issues via readIssue,
 * article and section elements fill the single parts descriptor, and ticket and
 * downloadCompleteNonce set strings. The other public methods then pick the piece of that Result
 * they need, so an answer without that piece gives an empty list, an empty descriptor or null
 * rather than an error. read closes the input stream on both success and failure.
 */
package com.ey.performance.android.distribution;

import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.model.DistributionState;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.DownloadPriority;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.model.vo.SectionDescriptor;
import com.ey.performance.android.utils.BaseXmlParser;
import com.ey.performance.android.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the distribution server's answers (format in README, "Server XML format"). Each document has the root
 * <result status="SUCCESS">; any other status, malformed XML or a bad value throws DistributionParserException.
 */
public class DistributionXmlParser extends BaseXmlParser {

	/** What one document may carry: issues, a folio's articles and sections, a ticket, a nonce. */
	private static class Result {
		/**
		 * Filled in document order, and issue elements count whether they sit directly under the
		 * root or inside an issues container.
		 */
		final List<FolioDescriptor> issues = new ArrayList<FolioDescriptor>();
		/**
		 * One shared target for every article and section element that readChildren meets, so
		 * metadata and manifest answers both land here.
		 */
		final FolioDescriptor parts = new FolioDescriptor();
		/**
		 * A later ticket element overwrites an earlier one; the field stays null when the answer
		 * has none, and the same holds for nonce.
		 */
		String ticket;
		String nonce;
	}

	/**
	 * Only isFree gets a default (false) after parsing, so callers can unbox it; other nullable
	 * fields are left exactly as parsed.
	 */
	public static List<FolioDescriptor> parseFolioCollectionXml(InputStream in) throws DistributionParserException {
		List<FolioDescriptor> issues = read(in).issues;
		for (FolioDescriptor issue : issues) {
			if (issue.isFree == null) {
				issue.isFree = false;
			}
		}
		return issues;
	}

	/** True iff the document is well formed with status SUCCESS. */
	public static boolean parseStatusResponse(InputStream in) {
		// A non-SUCCESS status and every error that read wraps both map to false; read has already
		// closed the stream either way.
		try {
			read(in);
			return true;
		} catch (DistributionParserException e) {
			return false;
		}
	}

	public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream in) throws DistributionParserException {
		Result result = read(in);
		// Only the first issue is used and any further ones are ignored; the nonce may still be
		// null if the answer omitted it.
		if (result.issues.isEmpty()) {
			throw new DistributionParserException("entitlement verification response without issue");
		}
		EntitlementVerificationResponse response = new EntitlementVerificationResponse();
		response.folioDescriptor = result.issues.get(0);
		response.downloadCompleteNonce = result.nonce;
		return response;
	}

	/**
	 * Returns the same parts descriptor as parseManifestResponse, which is empty rather than null
	 * when the answer holds no article or section.
	 */
	public static FolioDescriptor parseMetadataResponse(InputStream in) throws DistributionParserException {
		return read(in).parts;
	}

	public static FolioDescriptor parseManifestResponse(InputStream in) throws DistributionParserException {
		return read(in).parts;
	}

	public static String parseTicketResponse(InputStream in) throws DistributionParserException {
		return read(in).ticket;
	}

	private static Result read(InputStream in) throws DistributionParserException {
		try {
			XmlPullParser parser = createParser(in);
			// Moves onto the root start tag, where the status attribute is read, so this must
			// happen before readChildren; for example, a root with status FAILURE gives the
			// message "status FAILURE, errorCode …", and a missing status gives "status null".
			parser.nextTag();
			String status = parser.getAttributeValue(null, "status");
			if (!"SUCCESS".equals(status)) {
				throw new DistributionParserException("status " + status + ", errorCode " + parser.getAttributeValue(null, "errorCode"));
			}
			Result result = new Result();
			readChildren(parser, result);
			return result;
		} catch (IOException | XmlPullParserException | ParseException | IllegalArgumentException e) {
			throw new DistributionParserException(e);
		} finally {
			try {
				// Closing here means callers must not reuse the stream; a failure to close is
				// ignored so it never replaces the parse result.
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void readChildren(XmlPullParser parser, Result result)
			throws XmlPullParserException, IOException, ParseException {
		// Loops over child start tags until the current element ends; each case hands its element
		// to a reader, skipTag or a recursive call before nextTag runs again.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			switch (parser.getName()) {
			// Container elements are flattened by recursion: their children feed the same Result,
			// and the inner call returns at the container's end tag.
			case "issues":
			case "articles":
			case "sections":
				readChildren(parser, result);
				break;
			case "issue":
				result.issues.add(readIssue(parser));
				break;
			case "article":
				result.parts.articleDescriptors.add(readArticle(parser));
				break;
			case "section":
				// Sections carry attributes only and skipTag discards any children; a missing
				// serverVersion attribute stays null.
				SectionDescriptor section = new SectionDescriptor();
				section.name = parser.getAttributeValue(null, "name");
				section.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
				result.parts.sectionDescriptors.add(section);
				skipTag(parser);
				break;
			case "ticket":
				result.ticket = readXmlText(parser);
				break;
			case "downloadCompleteNonce":
				result.nonce = readXmlText(parser);
				break;
			default:
				// Unknown elements are skipped together with their subtrees, so extra server
				// fields do not break parsing.
				skipTag(parser);
			}
		}
	}

	/**
	 * Reads the id and productId attributes, then one field per known child element; a repeated
	 * child overwrites the earlier value, and absent ones keep FolioDescriptor's defaults.
	 */
	private static FolioDescriptor readIssue(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		FolioDescriptor d = new FolioDescriptor();
		d.id = parser.getAttributeValue(null, "id");
		d.productId = parser.getAttributeValue(null, "productId");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			switch (parser.getName()) {
			// Free-text fields use readXmlTextNoFail, while dates, numbers, versions and enums use
			// readXmlText plus a converter, and a malformed date or number aborts the whole
			// document through read.
			case "issueId": d.issueId = readXmlTextNoFail(parser); break;
			case "subpath": d.subpath = readXmlTextNoFail(parser); break;
			case "filter": d.filter = readXmlTextNoFail(parser); break;
			case "magazineTitle": d.magazineTitle = readXmlTextNoFail(parser); break;
			case "folioNumber": d.folioNumber = readXmlTextNoFail(parser); break;
			case "description": d.description = readXmlTextNoFail(parser); break;
			case "storeDescription": d.storeDescription = readXmlTextNoFail(parser); break;
			case "issueTitle": d.issueTitle = readXmlTextNoFail(parser); break;
			case "date": d.date = parseDateString(readXmlText(parser)); break;
			case "coverDate": d.coverDate = parseDateString(readXmlText(parser)); break;
			case "lastUpdated": d.lastUpdated = parseDateString(readXmlText(parser)); break;
			case "isFree": d.isFree = readTextAsBoolean(parser); break;
			case "hasSections": d.hasSections = readTextAsBoolean(parser); break;
			case "isRightBinding": d.isRightBinding = readTextAsBoolean(parser); break;
			case "serverVersion": d.serverVersion = toInteger(readXmlText(parser)); break;
			case "landscapePreviewVersion": d.landscapePreviewVersion = toInteger(readXmlText(parser)); break;
			case "portraitPreviewVersion": d.portraitPreviewVersion = toInteger(readXmlText(parser)); break;
			case "downloadSize": d.downloadSize = toLong(readXmlText(parser)); break;
			case "distributionState": d.distributionState = DistributionState.fromString(readXmlText(parser)); break;
			case "targetDimensions": d.targetDimensions = TargetDimension.fromString(readXmlText(parser)); break;
			case "formatVersion": d.formatVersion = toVersion(readXmlText(parser)); break;
			case "targetViewerVersion": d.targetViewerVersion = toVersion(readXmlText(parser)); break;
			case "orientation": d.orientation = SupportedOrientations.fromString(readXmlText(parser)); break;
			default: skipTag(parser);
			}
		}
		return d;
	}

	/** Manifest entries carry attributes only, metadata entries an id and child elements. */
	private static ArticleDescriptor readArticle(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArticleDescriptor a = new ArticleDescriptor();
		a.id = parser.getAttributeValue(null, "id");
		a.serverId = parser.getAttributeValue(null, "serverId");
		// A missing numeric attribute stays null, while a non-numeric one throws
		// NumberFormatException, which read reports as a parse failure.
		a.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
		a.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
		a.uncompressedSize = toLong(parser.getAttributeValue(null, "uncompressedSize"));
		a.md5 = parser.getAttributeValue(null, "md5");
		a.section = parser.getAttributeValue(null, "section");
		a.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
		a.index = toInteger(parser.getAttributeValue(null, "index"));
		// Child elements appear only in metadata answers; for manifest entries the loop ends at
		// once on the article's end tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			switch (parser.getName()) {
			case "title": a.title = readXmlTextNoFail(parser); break;
			case "description": a.description = readXmlTextNoFail(parser); break;
			case "author": a.author = readXmlTextNoFail(parser); break;
			case "kicker": a.kicker = readXmlTextNoFail(parser); break;
			case "hasPhoto": a.hasPhoto = readTextAsBoolean(parser); break;
			case "hasVideo": a.hasVideo = readTextAsBoolean(parser); break;
			case "hasAudio": a.hasAudio = readTextAsBoolean(parser); break;
			case "hasSlideshow": a.hasSlideshow = readTextAsBoolean(parser); break;
			case "isAdvertisement": a.isAdvertisement = readTextAsBoolean(parser); break;
			case "hideFromToc": a.hideFromToc = readTextAsBoolean(parser); break;
			default: skipTag(parser);
			}
		}
		return a;
	}

	/**
	 * Trims first, so " 12 " gives 12; null passes through as null instead of failing.
	 */
	private static Integer toInteger(String value) {
		return value == null ? null : Integer.valueOf(value.trim());
	}

	private static Long toLong(String value) {
		return value == null ? null : Long.valueOf(value.trim());
	}

	private static Version toVersion(String value) {
		return value == null ? null : Version.fromString(value.trim());
	}
}
