/*
 * A menu entry built once through its Builder and read through getters. The builder keeps the
 * Context that its click listeners use later, either to start an activity with a string extra or
 * to open a browser view through a forwarding address. hasAction is set only by setImageBitmap and
 * setForward; setActivity installs a listener without setting it.
 */
package com.welnovel.canua.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

public class MenuItem2 {

    private Drawable icon;
    private String title;
    private Drawable image;
    private String subtitle;
    private String tag;
    private boolean hasAction=false;

    private View.OnClickListener clickListener;


    /**
     * Package-private, so code outside this package creates items through Builder.
     */
    MenuItem2(Drawable icon, String title,Drawable image,String subtitle,String tag,
              boolean hasAction,View.OnClickListener clickListener) {
        this.icon = icon;
        this.title = title;
        this.image=image;
        this.subtitle=subtitle;
        this.tag=tag;
        this.clickListener=clickListener;
        this.hasAction=hasAction;

    }


    public boolean isHasAction() {
        return hasAction;
    }


    public Drawable getIcon() {
        return icon;
    }

    public Drawable getImage() {
        return image;
    }


    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTag() {
        return tag;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public static class Builder {
        private boolean hasAction=false;

        private Context context;
        private Drawable icon;
        private String title;
        private Drawable image;
        private String subtitle;
        private String tag;
        private View.OnClickListener clickListener;

        /**
         * The context stays referenced by any listener this builder creates, because the listener
         * uses it when clicked.
         */
        public Builder(Context c){
            context=c;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * setActivity and setForward write the same listener field, so whichever is called last
         * wins.
         */
        public Builder setActivity(final Class c,final String params){
            this.clickListener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, c);
                    // NEW_TASK lets the start succeed from a Context that is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // params is passed under the key "string_params" and may be null.
                    intent.putExtra("string_params",params);
                    context.startActivity(intent);

                }
            };
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call creates a new item from the current values, so later changes to the builder do
         * not affect items already built.
         */
        public MenuItem2 build() {
            return new MenuItem2(this.icon, this.title, this.image,this.subtitle, this.tag,this.hasAction,this.clickListener);
        }


        /**
         * Unlike the other setters, this one returns nothing and cannot be chained. It needs the
         * context's resources and also marks the item as having an action.
         */
        public void setImageBitmap(Bitmap bitmap) {
            hasAction=true;
            this.image = new BitmapDrawable(context.getResources(),bitmap);
        }

        public Builder setImage(Drawable image) {
            this.image = image;
            return this;
        }


        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * forward is inserted into the address as given, without encoding. The user id is read at
         * click time, not when setForward is called.
         */
        public Builder setForward(final String forward) {
            hasAction=true;
            this.clickListener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the link in the browser through the forwarding service
                    String url = String.format(
                            "https://user.service.example/forward?user=%s&version='1.6.3'&device='android'&forward=%s",
                            UserProfile.sharedInstance().getUserUId(),
                            forward
                    );
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                }
            };
            return this;
        }
    }
}
