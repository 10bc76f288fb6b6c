// Stands in for the html-textview library (org.sufficientlysecure:html-textview), which is not served here.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtmlFromRawResource(Context context, int id, Html.ImageGetter imageGetter) {
        Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8").useDelimiter("\\A");
        String html = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        setText(Html.fromHtml(html, imageGetter, null));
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
