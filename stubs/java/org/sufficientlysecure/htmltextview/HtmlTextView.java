// Stands in for the html-textview library (org.sufficientlysecure:html-textview), which is not served here.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtmlFromRawResource(Context context, int id, Html.ImageGetter imageGetter) {
        StringBuilder html = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
        }
        setText(Html.fromHtml(html.toString(), imageGetter, null));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class RemoteImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            try {
                InputStream in = new URL(source).openStream();
                Drawable drawable = Drawable.createFromStream(in, source);
                in.close();
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
