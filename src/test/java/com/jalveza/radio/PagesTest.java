/*
 * Robolectric tests of the custom pages: the list shows the backend's two pages, a tap starts the
 * page screen with its name and content as extras, and that screen shows them and goes back to the
 * list.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalveza.radio.activity.DynamicActivity;
import com.jalveza.radio.activity.FicheActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PagesTest extends Host {
    @Before
    public void colours() throws Exception {
        splashColours();
    }

    /**
     * Builds the list, waits for both rows, checks the second title, taps the chosen row's
     * clickable view and returns the intent it started.
     */
    private Intent openPage(int row) throws Exception {
        DynamicActivity pages = Robolectric.buildActivity(DynamicActivity.class).setup().get();
        ViewGroup rows = pages.findViewById(R.id.listePage);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Mentions légales", ((TextView) rows.getChildAt(1).findViewById(R.id.page_name)).getText().toString());
        rows.getChildAt(row).findViewById(R.id.pageDrawer).performClick();
        return shadowOf(pages).getNextStartedActivity();
    }

    @Test
    public void pagesListHasARowAPageAndATapOpensIt() throws Exception {
        Intent page = openPage(0);
        assertEquals(FicheActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("À propos", page.getStringExtra(FicheActivity.EXTRA_PAGE_NAME));
        // The content extra is the backend's own text for the first page, compared as is.
        assertEquals(app().getJSONArray("pages").getJSONObject(0).getString("contenu"), page.getStringExtra(FicheActivity.EXTRA_PAGE_CONTENT));
    }

    @Test
    public void pageShowsItsTitleAndContentAndGoesBackToTheList() throws Exception {
        FicheActivity fiche = Robolectric.buildActivity(FicheActivity.class, openPage(1)).setup().get();
        assertEquals("Mentions légales", ((TextView) fiche.findViewById(R.id.txt_fiche)).getText().toString());
        // The page is rendered as HTML in the WebView, so the check is that its last loaded data
        // contains the content, not that it equals it.
        String html = shadowOf((WebView) fiche.findViewById(R.id.content_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(app().getJSONArray("pages").getJSONObject(1).getString("contenu")));
        fiche.findViewById(R.id.li_retour).performClick();
        assertEquals(DynamicActivity.class.getName(), shadowOf(fiche).getNextStartedActivity().getComponent().getClassName());
    }
}
