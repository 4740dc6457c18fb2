/*
 * Builds the folio view's controllers from caller-supplied models, contexts and layout values. It
 * is a singleton whose three collaborators are filled by field injection rather than by the
 * constructor. Only the back-stack manager and the HUD controller receive those collaborators; the
 * article and folio controllers are built from their arguments alone. An instance made with plain
 * new instead of through injection has null collaborators, which those two factory methods would
 * then pass on.
 */
package com.ey.performance.android.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {

    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    public ViewControllerFactory() {

    }

    public ArticleViewController createArticleController(Article article, int groupId, Context context, int index, boolean articleGroupHasSingleArticle, float normXPos, Dimension viewSize) {
        return new ArticleViewController(article, groupId, context, index, articleGroupHasSingleArticle, normXPos, viewSize);
    }

    public ArticleContentViewController createArticleContentController(Article article, Context context, int index, boolean firstArticleInGroup, float normXPos, Dimension viewSize) {
        return new ArticleContentViewController(article, context, index, firstArticleInGroup, normXPos, viewSize);
    }

    public FolioViewController createFolioController(Folio folio, Context context){
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio){
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity,Folio folio) {
        HudViewController hudViewController = new HudViewController(activity, _settingsService);
        // The HUD controller is bound to the folio before it is returned, so callers get a
        // controller that is already initialized.
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }
}
