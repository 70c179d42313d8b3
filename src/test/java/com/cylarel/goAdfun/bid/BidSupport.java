package com.cylarel.goAdfun.bid;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * Steps shared by the bidding tests: the bid detail screen as the bid list or a push opens it,
 * and lists paged by scrolling to their end.
 */
final class BidSupport {

    private BidSupport() {
    }

    /** Opens the bid the way the bid list does, with its thumbnail path. */
    static BidDetailActivity openBid(String bidId) {
        return openBid(new Intent().putExtra("bid_id", bidId).putExtra("img_path",
                "http://www.media.example/img/bid/" + bidId + ".png"));
    }

    /**
     * Opens the bid screen after the home screen's start-up duty that the video ad needs (the
     * advertising id), and waits for the bid's title.
     */
    static BidDetailActivity openBid(Intent intent) {
        BidDetailActivity bid = startBid(intent);
        TextView title = bid.findViewById(R.id.bid_detail_title_text);
        waitFor("bid title", () -> title.getText().length() > 0);
        return bid;
    }

    /** Starts the bid screen without waiting for its reply. */
    static BidDetailActivity startBid(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new AdfunPreference(context).setPrefValue("PREF_KEY_ADVERTISE_ID",
                    new Gson().toJson(AdvertisingIdClient.getAdvertisingIdInfo(context)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(BidDetailActivity.class,
                intent.setClass(context, BidDetailActivity.class)).setup().get();
    }

    /**
     * The newest showing dialog of the given class (screens left by earlier tests may show
     * popups of their own in between).
     */
    static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    private static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            found = type.isInstance(dialog) && dialog.isShowing() ? type.cast(dialog) : found;
        }
        return found;
    }

    /**
     * Waits for the first page, scrolls to the last row twice before the next page can arrive,
     * and checks that the list then holds all rows once.
     */
    static void pageToEnd(ListView list, int firstPage, int all) {
        waitFor("first page", () -> list.getAdapter().getCount() == firstPage);
        list.setSelection(firstPage - 1);
        shadowOf(list).getOnScrollListener().onScroll(list, firstPage - 1, 1, firstPage);
        shadowOf(list).getOnScrollListener().onScroll(list, firstPage - 1, 1, firstPage);
        waitFor("next page", () -> list.getAdapter().getCount() >= all);
        TestSupport.settle("no page twice", 1000);
        assertEquals(all, list.getAdapter().getCount());
    }
}
