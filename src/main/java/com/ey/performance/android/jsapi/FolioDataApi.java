package com.ey.performance.android.jsapi;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @brief The purpose of this class is to keep the FolioArticleViews up to date
 * FolioArticleViews always send this update:
 * containerObject = { update: { status: 1|0, callbackId: #, params...: {} } }
 * Otherwise, we can send additional parameters like errorCode & errorMessage for further clarifications
 */

@Singleton
public class FolioDataApi extends JsApiService {
	private FolioViewUtils _folioViewUtils;
	private FolioViewModel _folioViewModel;

	@Inject
	FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
		_folioViewModel = folioViewModel;
		_folioViewUtils = folioViewUtils;
	}

	@Override
	public String getName() {
		return "folioDataService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;

		try {
			init = new JSONObject();
			JSONObject update = new JSONObject();
			init.put("path", this.getName());

			Folio currFolio = _folioViewModel.getCurrentFolio();
			if (currFolio != null) {
				update.put("totalArticlesInFolio", (currFolio.getArticles()).size());
				update.put("totalArticlesInSection", (currFolio.getArticles()).size());
			}

			init.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			init = null;
		}

		return init;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String method = action.data.getString("method");
			int callbackId = action.data.optInt("callbackId");
			Folio currFolio = _folioViewModel.getCurrentFolio();
			if (currFolio != null) {
				if (method.equals("getTotalArticlesInSection")) {
					JSONObject update = new JSONObject();
					update.put("totalArticlesInSection", (currFolio.getArticles()).size());
					sendSuccessUpdate(update, callbackId);
				} else if (method.equals("getArticleMetaData")) {
					int relativeIndex = action.data.optInt("relativeIndex");
					sendArticleMetadata(currFolio, relativeIndex, callbackId);
				} else if (method.equals("getArticlePosition")) {
					sendCurrentArticlePosition(currFolio, callbackId);
				} else {
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
				}
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	// { currentIndexInFolio:Number, currentIndexInSection:Number, currentPageNumber:Number, totalPageCount: Number }
	private void sendCurrentArticlePosition(Folio currFolio, int callbackId) throws JSONException {
		JSONObject update = new JSONObject();

		int currentIndexInFolio = currFolio.getScrollPosition().getFocusIndex();

		Article article = currFolio.getArticles().get(currentIndexInFolio);

		update.put("currentIndexInFolio", currentIndexInFolio);
		update.put("currentIndexInSection", currentIndexInFolio);
		update.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
		update.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));

		sendSuccessUpdate(update, callbackId);
	}

	/**
	 *
	 * @brief Gets metadata for an article relative to the current
	 * article at @a relativeIndex
	 * @param relativeIndex integer The relative index from which to get the
	 * article's data. It's expected to be negative for previous articles.
	 * Note: The index is not adjusted due to RTL/LTR orientation. The function
	 * adjusts it according to layout direction.
	 */
	private void sendArticleMetadata(Folio currFolio, int relativeIndex, int callbackId) throws JSONException {

		int currentArticleIndex = currFolio.getScrollPosition().getFocusIndex();
		int articleIndex = currFolio.isRightBinding() ? currentArticleIndex - relativeIndex : currentArticleIndex + relativeIndex;
		if (articleIndex >= 0 && articleIndex < currFolio.getArticles().size()) {
			Article article = currFolio.getArticles().get(articleIndex);

			// in this case there is no article manifest yet, so we don't have the data ready
			if (article.isArticleManifestLoaded() == false) {
				sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
				return;
			}

			JSONObject metaData = new JSONObject();
			metaData.put("title", article.getTitle());
			metaData.put("description", article.getDescription());
			metaData.put("author", article.getAuthor());
			metaData.put("kicker", article.getKicker());
			metaData.put("articleTOCPreviewURL", article.getTocThumbnail());
			metaData.put("isHorizontalSwipeOnly", (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL));
			metaData.put("hasFreePreview", false);
			sendSuccessUpdate(metaData, callbackId);
		} else {
			sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
		}
	}

	/**
	 *
	 * @param data - the update data
	 * @param callbackId
	 * @throws org.json.JSONException
	 */
	private void sendSuccessUpdate(JSONObject data, int callbackId) throws JSONException {
		JSONObject container = new JSONObject();

		data.put("status", 1);
		data.put("callbackId", callbackId);
		container.put("update", data);
		this.sendUpdate(container);
	}

	/**
	 *
	 * @param callbackId
	 * @param errorType
	 * @throws org.json.JSONException
	 */
	private void sendErrorUpdate(int callbackId, FolioDataError errorType) throws JSONException {
		JSONObject data = new JSONObject();
		JSONObject container = new JSONObject();

		container.put("status", 0);
		container.put("callbackId", callbackId);
		container.put("errorCode", errorType.ordinal());
		container.put("errorMessage", errorType.toString());
		data.put("update", container);
		this.sendUpdate(data);
	}

	private enum FolioDataError {
		NO_VALID_DATA("Relative index value is not in range"),
		ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

		String _errorMessage;

		FolioDataError(String errorMessage) {
			_errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			return _errorMessage;
		}
	}
}
