package com.mivorio.dev731714.app806925;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: starts the launcher, opens a screen the way a tap on its row
 * does, and tells what a screen shows.
 */
final class Host {
    private Host() {
    }

    static Activity000 launch() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        idle();
        return launcher;
    }

    /** Taps the launcher's row whose title, class or simple class name is {@code which}. */
    static Activity open(Activity000 launcher, String which) {
        ListView list = findList(launcher);
        ListAdapter adapter = list.getAdapter();
        String[] classes = launcher.getParentClassNamesArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            String cls = classes[i];
            if (which.equals(adapter.getItem(i)) || which.equals(cls)
                    || which.equals(cls.substring(cls.lastIndexOf('.') + 1))) {
                shadowOf(list).performItemClick(i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("The launcher has no row " + which);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView findList(Activity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), ListView.class);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen's title, then the texts it shows, list rows marked with a dash. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        describe(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("  - ").append(adapter.getItem(i)).append('\n');
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            RecyclerView.Adapter adapter = recycler.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                out.append("  - ").append(String.join(" | ", texts(holder.itemView))).append('\n');
            }
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            out.append("  page: ").append(url).append('\n');
            String text = assetText(url);
            if (text != null) {
                out.append("  ").append(text).append('\n');
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view.getVisibility() == View.VISIBLE && text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** The words of a bundled page, as the WebView would show them. */
    private static String assetText(String url) {
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring(prefix.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ")
                    .replaceAll("\\s+", " ").trim();
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
