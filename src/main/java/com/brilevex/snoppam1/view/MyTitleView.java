/*
 * Builds a title bar from the title_layout resource and sets it up from XML attributes in the
 * title_bar_attrs styleable. The constructor inflates the layout into this view and reads
 * drawables, texts and four show flags. It then picks whether the back image or back text is
 * visible, and whether the confirm image or confirm text is visible. Callers then attach click
 * listeners for the back and confirm sides and may replace the title text.
 */
package com.brilevex.snoppam1.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;

public class MyTitleView extends LinearLayout {

    private ImageView title_back_iv;
    private TextView title_back_tv;

    private TextView title_content_tv;
    private TextView title_sure_tv;

    private ImageView title_sure_iv;

    private Drawable backImage ;
    private Drawable sureImage ;
    private String backText ;
    private String titleText ;
    private String sureText ;
    private boolean backImage_show ;
    private boolean sureImage_show ;
    private boolean backText_show ;
    private boolean sureText_show ;

    public MyTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this bar and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.title_layout,this,true);


        title_back_iv = (ImageView) findViewById(R.id.view_title_back_image);
        title_back_tv = (TextView) findViewById(R.id.view_title_back_text);
        title_content_tv = (TextView) findViewById(R.id.view_title_content_text);
        title_sure_tv = (TextView) findViewById(R.id.view_title_sure_text);
        title_sure_iv = (ImageView) findViewById(R.id.view_title_sure_image);
        //获取自定义属性和默认值
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.title_bar_attrs);
         backImage = typedArray.getDrawable(R.styleable.title_bar_attrs_titiebackimage);
         sureImage = typedArray.getDrawable(R.styleable.title_bar_attrs_titlesureimage);
         backText = typedArray.getString(R.styleable.title_bar_attrs_titlebacktext);
         titleText = typedArray.getString(R.styleable.title_bar_attrs_titlecontenttext);
         sureText =typedArray.getString(R.styleable.title_bar_attrs_titlesuretext);
         // Each show flag defaults to false when its attribute is missing; if both flags of a side
         // are false, that side keeps the visibility given in the layout.
         backImage_show = typedArray.getBoolean(R.styleable.title_bar_attrs_backimgshow,false);
         sureImage_show = typedArray.getBoolean(R.styleable.title_bar_attrs_sureimageshow,false);
         backText_show = typedArray.getBoolean(R.styleable.title_bar_attrs_backtextshow,false);
         sureText_show = typedArray.getBoolean(R.styleable.title_bar_attrs_suretextshow,false);

        title_content_tv.setText(titleText);
        if (backImage_show){
            title_back_iv.setVisibility(View.VISIBLE);
            title_back_tv.setVisibility(View.GONE);
            title_back_iv.setImageDrawable(backImage);
        }
        // Runs after the image check, so if both back flags are true the text wins and the image
        // is set GONE; the confirm side below uses the same order.
        if (backText_show){
            title_back_iv.setVisibility(View.GONE);
            title_back_tv.setVisibility(View.VISIBLE);
            title_back_tv.setText(backText);
        }
        if (sureImage_show){
            title_sure_tv.setVisibility(View.GONE);
            title_sure_iv.setVisibility(View.VISIBLE);
            title_sure_iv.setImageDrawable(sureImage);
        }
        if (sureText_show){
            title_sure_iv.setVisibility(View.GONE);
            title_sure_tv.setVisibility(View.VISIBLE);
            title_sure_tv.setText(sureText);
        }
    }

    /**
     * One listener goes on both the image and the text, so it fires for whichever of them is
     * showing.
     */
    public void setOnbackListener( OnClickListener onClickListener){
        title_back_iv.setOnClickListener(onClickListener);
        title_back_tv.setOnClickListener(onClickListener);


    }

    public void setOnSureListener(OnClickListener onClickListener){
        title_sure_tv.setOnClickListener(onClickListener);
        title_sure_iv.setOnClickListener(onClickListener);
    }

    /**
     * Replaces the title read from the titlecontenttext attribute.
     */
    public void set_title_content(String str){
        title_content_tv.setText(str);
    }

}
