// Stands in for the Share2 library (gdut.bsx.share2), which can't be had here: the builder the app calls,
// ending in the system's ACTION_SEND chooser for one file Uri.
package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share2 {

    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        builder.activity.startActivity(Intent.createChooser(intent, builder.title));
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private Uri shareFileUri;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
