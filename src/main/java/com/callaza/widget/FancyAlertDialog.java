/*
 * Shows a styled alert as a DialogFragment through one shared instance. A Builder collects texts,
 * color resource IDs, typefaces, gravities, an icon, listeners and auto-dismiss settings.
 * Builder.show passes it to showDialog, which stores it on the shared fragment and adds the
 * fragment if it is not already added. onCreateDialog sets up the window, cancelability and back
 * key from the builder. onViewCreated binds each builder value to the inflated views and hides
 * those without text. The builder is written to the saved state and read back in onCreate, but
 * only its strings, ints and flags travel through the parcel.
 */
package com.callaza.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.callaza.R;

public class FancyAlertDialog extends DialogFragment  {
    /**
     * Also serves as the fragment tag that showDialog passes to show.
     */
    public static final String TAG = FancyAlertDialog.class.getSimpleName();
    /**
     * Created once, when the class loads. Every Builder.show goes through this same object, so
     * only one such dialog can be added at a time.
     */
    private static FancyAlertDialog sharedInstance = new FancyAlertDialog();
    /**
     * Holds the current configuration. showDialog sets it, or it is restored from the saved
     * bundle. While it is null, onCreateDialog and onViewCreated leave the layout's defaults
     * untouched.
     */
    private Builder builder;
    private AppCompatImageView imageView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView bodyView;
    /**
     * The button bound to positionText and positionListener, shown on the side opposite the
     * negative button in the buttons panel.
     */
    private TextView positionView;
    private TextView negativeView;


    /**
     * Looked up like the other views, but it is the only one checked for null before use.
     */
    private LinearLayout buttonsPanel;
    /**
     * Returns the same object on every call, so configuration set through one caller replaces what
     * another caller stored.
     */
    public static FancyAlertDialog getInstance() {
        return sharedInstance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cancelable by default here. onCreateDialog later overrides this with the builder's value
        // whenever a builder is set.
        setCancelable(true);
        // The bundle copy is used only when the field is empty, as on a newly created fragment
        // object. A retained instance keeps its live builder, including listeners and typefaces
        // that the parcel cannot carry.
        if(savedInstanceState!=null&&builder==null) {
            builder = savedInstanceState.getParcelable(Builder.class.getSimpleName());
        }
        // Keeps this fragment object across configuration changes, so the builder field, with its
        // unparcelled parts, survives a rotation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        // requestFeature must come before the dialog's content is set, and DialogFragment sets the
        // content after this method returns.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if(builder!=null){
            // The Builder constructor never sets cancelable, so it stays false unless
            // setCancelable(true) is called. In that case, touches outside the dialog and the
            // standard back handling do not cancel it.
            dialog.setCancelable(builder.isCancelable());
            sharedInstance.setCancelable(builder.isCancelable());
            // true is returned for every key, so all keys are consumed. Back finishes the
            // activity showing the dialog (a restored builder has none of its own) and then
            // dismisses.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getActivity().finish();
                        dismiss();
                    }
                    return true;
                }
            });
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; DialogFragment installs the returned view
        // as the dialog's content.
        View rootView = inflater.inflate(R.layout.dialog_alert, container, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "Builder", the same simple-name key that onCreate reads.
        if(builder!=null){
            outState.putParcelable(Builder.class.getSimpleName(), builder);
        }
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before binding, because every branch below writes to the fields findViews
        // fills.
        findViews(view);
        // Captured locally so the auto-dismiss runnable can compare it by reference with whatever
        // builder is current when it fires.
        Builder builder = this.builder;
        if(builder!=null){

            // A null title hides the view. An empty string still leaves the view visible, with no
            // text.
            if(builder.getTitleText()!=null){
                titleView.setText(builder.getTitleText());
            }else{
                titleView.setVisibility(View.GONE);
            }

            // Color values are color resource IDs resolved through ContextCompat.getColor with the
            // activity. 0 keeps the color from the layout.
            if(builder.getTitleColor()!=0){
                titleView.setTextColor(ContextCompat.getColor(getActivity(),builder.getTitleColor()));
            }
            if(builder.getSubTitleText()!=null){
                subTitleView.setText(builder.getSubTitleText());
            }else{
                subTitleView.setVisibility(View.GONE);
            }

            if(builder.getSubTitleColor()!=0){
                subTitleView.setTextColor(ContextCompat.getColor(getActivity(),builder.getSubTitleColor()));
            }
            if(builder.getBodyText()!=null){
                // The body is parsed as HTML, so markup such as <b> renders and entities are
                // decoded. Plain text shows as it is.
                bodyView.setText(Html.fromHtml(builder.getBodyText()));
            }else{
                bodyView.setVisibility(View.GONE);
            }
            if(builder.getBodyColor()!=0){
                bodyView.setTextColor(ContextCompat.getColor(getActivity(),builder.getBodyColor()));

            }
            // The button appears only when it has text. Without a listener, tapping it does
            // nothing in this code, and nothing dismisses the dialog.
            if(builder.getPositionText()!=null){
                positionView.setText(builder.getPositionText());
                if(builder.getPositionTextColor()!=0){
                    positionView.setTextColor(ContextCompat.getColor(getActivity(),builder.getPositionTextColor()));

                }
                if(builder.getPositionListener()!=null){
                    positionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener is read from the field at click time, so a builder
                            // stored later by showDialog supplies the listener. The positive path
                            // leaves dismissing to the listener, which receives the dialog.
                            FancyAlertDialog.this.builder.getPositionListener().onClick(view,getDialog());
                        }
                    });
                }
            }else{
                positionView.setVisibility(View.GONE);
            }
            if(builder.getNegativeText()!=null){
                negativeView.setText(builder.getNegativeText());
                if(builder.getNegativeColor()!=0){
                    negativeView.setTextColor(ContextCompat.getColor(getActivity(),builder.getNegativeColor()));

                }
                if(builder.getNegativeListener()!=null){
                    negativeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener runs first and the dialog is then dismissed, so the
                            // listener still sees the dialog showing.
                            FancyAlertDialog.this.builder.getNegativeListener().onClick(view,getDialog());
                            sharedInstance.dismiss();
                        }
                    });
                }

            }else{
                negativeView.setVisibility(View.GONE);
            }


            // A resource ID takes priority over a drawable. It is loaded as a vector drawable with
            // the activity's theme. Only the ID survives parcelling, so a restored builder can
            // show only that kind of icon.
            if(builder.getIconResId()!=0){
                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), builder.getIconResId(), getActivity().getTheme());
                imageView.setImageDrawable(vectorDrawableCompat);
            }else{
                if(builder.getIconDrawable()!=null) {
                    imageView.setImageDrawable(builder.getIconDrawable());
                }else{
                    imageView.setVisibility(View.GONE);
                }
            }

            // A delay of 0 means 10000 ms (10 s). The isAdded and activity check skips dismissing
            // once the fragment is gone, and the builder check once another builder is shown.
            if(builder.isAutoDismiss()){
                int delay = builder.getAutoDismissDelay()!=0?builder.getAutoDismissDelay():10000;
                // A Handler created with no arguments posts to the current thread's looper, which
                // is the main thread here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isAdded()&&getActivity()!=null&&FancyAlertDialog.this.builder==builder){
                            dismiss();
                        }
                    }
                }, delay);
            }

            if(builder.getTitleTypeface()!=null){
                titleView.setTypeface(builder.getTitleTypeface());
            }

            if(builder.getSubTitleTypeface()!=null){
                subTitleView.setTypeface(builder.getSubTitleTypeface());
            }

            if(builder.getBodyTypeface()!=null){
                bodyView.setTypeface(builder.getBodyTypeface());
            }

            if(builder.getPositionTypeface()!=null){
                positionView.setTypeface(builder.getPositionTypeface());
            }

            if(builder.getNegativeTypeface()!=null){
                negativeView.setTypeface(builder.getNegativeTypeface());
            }

            // Applied after the per-view typefaces, so it overrides them all. For example, a title
            // typeface A plus an all-views typeface B leaves the title in B.
            if(builder.getAllTypeface()!=null){
                titleView.setTypeface(builder.getAllTypeface());
                subTitleView.setTypeface(builder.getAllTypeface());
                bodyView.setTypeface(builder.getAllTypeface());
                positionView.setTypeface(builder.getAllTypeface());
                negativeView.setTypeface(builder.getAllTypeface());
            }

            if(builder.getPanelGravity()!=null){
                // These params replace whatever layout params the panel had in XML, including
                // margins, with wrap-content in both directions. Their gravity acts as layout
                // gravity inside a LinearLayout parent.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                switch (builder.getPanelGravity()){
                    case LEFT:
                        linearLayoutParams.gravity = Gravity.LEFT;
                        break;
                    case RIGHT:
                        linearLayoutParams.gravity = Gravity.RIGHT;
                        break;
                    case CENTER:
                        linearLayoutParams.gravity = Gravity.CENTER;
                        break;
                }
                if(buttonsPanel!=null) {
                    buttonsPanel.setLayoutParams(linearLayoutParams);
                }
            }
            // Only LEFT and RIGHT have cases, so CENTER keeps the gravity from the layout. The
            // same holds for the subtitle and body below.
            if(builder.getTitleGravity()!=null){
                switch (builder.getTitleGravity()){
                    case LEFT:
                        titleView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        titleView.setGravity(Gravity.RIGHT);
                        break;
                }
            }
            if(builder.getSubTitleGravity()!=null){
                switch (builder.getSubTitleGravity()){
                    case LEFT:
                        subTitleView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        subTitleView.setGravity(Gravity.RIGHT);
                        break;
                }
            }
            if(builder.getBodyGravity()!=null){
                switch (builder.getBodyGravity()){
                    case LEFT:
                        bodyView.setGravity(Gravity.LEFT);
                        break;
                    case RIGHT:
                        bodyView.setGravity(Gravity.RIGHT);
                        break;
                }
            }


        }


    }

    /**
     * Adds this fragment under the given tag in a single transaction, committed at once so that the
     * dialog exists when this returns.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Runs the add synchronously and does not throw after the host's state is saved. An add
        // made after that point is not recorded in the saved state.
        ft.commitNowAllowingStateLoss();
    }

    /**
     * The IDs come from the dialog_alert layout. An ID not found there leaves its field null.
     */
    private void findViews(View itemView) {
        imageView = itemView.findViewById(R.id.image);
        titleView = itemView.findViewById(R.id.title);
        subTitleView = itemView.findViewById(R.id.sub_title);
        bodyView = itemView.findViewById(R.id.body);
        positionView = itemView.findViewById(R.id.position);
        negativeView = itemView.findViewById(R.id.negative);
        buttonsPanel = itemView.findViewById(R.id.buttons_panel);
    }

    /**
     * Collects the dialog's settings through setters that return this; build returns the same
     * object without checks. As a Parcelable it carries only strings, int colors, the icon ID, the
     * delay, extraState and two flags.
     */
    public static class Builder implements Parcelable {

        /**
         * Required by Parcelable; used by Bundle.getParcelable in onCreate to rebuild a Builder
         * from its parcel.
         */
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel source) {
                return new Builder(source);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
        private String positionText;
        private String negativeText;
        private Drawable iconDrawable;
        private int iconResId;
        /**
         * Written to and read from the parcel and exposed by getExtraState, but none of the
         * binding code above reads it.
         */
        private int extraState;
        private OnPositionClickListener positionListener;
        private OnNegativeClickListener negativeListener;
        private String titleText;
        private String subTitleText;
        private String bodyText;
        private TextGravity subTitleGravity;
        private TextGravity titleGravity;
        private TextGravity bodyGravity;
        private boolean autoDismiss;
        /**
         * Delay in milliseconds before an auto dismiss. 0 means the 10000 ms default applied in
         * onViewCreated.
         */
        private int autoDismissDelay;
        /**
         * Needed by show, where showDialog casts it to AppCompatActivity. It is not parcelled, so
         * a restored builder holds null here.
         */
        private Activity activity;
        private int titleColor;
        private int subTitleColor;
        private int bodyColor;
        private int positionTextColor;
        private int negativeColor;
        private Typeface titleTypeface;
        private Typeface subTitleTypeface;
        private Typeface bodyTypeface;
        private Typeface positionTypeface;
        private Typeface negativeTypeface;
        private PanelGravity panelGravity;
        private boolean cancelable;
        private Typeface allTypeface;

        public Typeface getTitleTypeface() {
            return titleTypeface;
        }

        public TextGravity getTitleGravity() {
            return titleGravity;
        }

        public boolean isAutoDismiss() {
            return autoDismiss;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        /**
         * The read order must match writeToParcel field for field: five strings, the autoDismiss
         * byte, eight ints, then the cancelable byte. Any mismatch shifts every later value.
         */
        protected Builder(Parcel in) {
            this.positionText = in.readString();
            this.negativeText = in.readString();
            this.titleText = in.readString();
            this.subTitleText = in.readString();
            this.bodyText = in.readString();
            this.autoDismiss = in.readByte() != 0;
            this.autoDismissDelay = in.readInt();
            this.positionTextColor = in.readInt();
            this.extraState = in.readInt();
            this.negativeColor = in.readInt();
            this.titleColor = in.readInt();
            this.subTitleColor = in.readInt();
            this.bodyColor = in.readInt();
            this.iconResId = in.readInt();
            this.cancelable = in.readByte() != 0;
        }

        /**
         * The commit in show runs at once, so on a first show the returned dialog already exists.
         * If the fragment is already added, this returns the dialog it shows now.
         */
        public Dialog show(){
            return getInstance().showDialog(activity,this);
        }

        /**
         * The activity is required, because show later uses its support fragment manager.
         */
        public Builder(Activity activity) {
            this.activity = activity;
        }


        public Builder build(){
            return  this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Typeface getAllTypeface() {
            return allTypeface;
        }

        public int getExtraState() {
            return extraState;
        }

        public Builder setSubTitleText(String subTitleText) {
            this.subTitleText = subTitleText;
            return this;
        }

        public int getBodyColor() {
            return bodyColor;
        }

        public Typeface getBodyTypeface() {
            return bodyTypeface;
        }

        public TextGravity getBodyGravity() {
            return bodyGravity;
        }

        public PanelGravity getPanelGravity() {
            return panelGravity;
        }

        public Activity getActivity() {
            return activity;
        }

        public Drawable getIconDrawable() {
            return iconDrawable;
        }

        public int getIconResId() {
            return iconResId;
        }

        public Typeface getNegativeTypeface() {
            return negativeTypeface;
        }

        public String getNegativeText() {
            return negativeText;
        }

        public int getNegativeColor() {
            return negativeColor;
        }

        public OnNegativeClickListener getNegativeListener() {
            return negativeListener;
        }

        public OnPositionClickListener getPositionListener() {
            return positionListener;
        }

        public Typeface getPositionTypeface() {
            return positionTypeface;
        }

        public String getPositionText() {
            return positionText;
        }

        public int getPositionTextColor() {
            return positionTextColor;
        }

        public Typeface getSubTitleTypeface() {
            return subTitleTypeface;
        }

        public int getSubTitleColor() {
            return subTitleColor;
        }

        public TextGravity getSubTitleGravity() {
            return subTitleGravity;
        }

        public String getSubTitleText() {
            return subTitleText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags) {
            dest.writeString(this.positionText);
            dest.writeString(this.negativeText);
            dest.writeString(this.titleText);
            dest.writeString(this.subTitleText);
            dest.writeString(this.bodyText);
            dest.writeByte(this.autoDismiss ? (byte) 1 : (byte) 0);
            dest.writeInt(this.autoDismissDelay);
            dest.writeInt(this.positionTextColor);
            dest.writeInt(this.extraState);
            dest.writeInt(this.negativeColor);
            dest.writeInt(this.titleColor);
            dest.writeInt(this.subTitleColor);
            dest.writeInt(this.bodyColor);
            dest.writeInt(this.iconResId);
            dest.writeByte(this.cancelable ? (byte) 1 : (byte) 0);
        }

        public String getTitleText() {
            return titleText;
        }

        public int getAutoDismissDelay() {
            return autoDismissDelay;
        }

        public int getTitleColor() {
            return titleColor;
        }


        public Builder setIconDrawable(Drawable iconDrawable) {
            this.iconDrawable = iconDrawable;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositionText(String positionText) {
            this.positionText = positionText;
            return this;
        }


        public String getBodyText() {
            return bodyText;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setBodyText(String bodyText) {
            this.bodyText = bodyText;
            return this;
        }

        public Builder setPositionListener(OnPositionClickListener positionListener) {
            this.positionListener = positionListener;
            return this;
        }

        public Builder setNegativeListener(OnNegativeClickListener listener) {
            this.negativeListener = listener;
            return this;
        }
    }

    /**
     * Receives the tapped button and the fragment's current dialog, so the listener can dismiss
     * the dialog itself.
     */
    public interface OnPositionClickListener{
        void onClick(View view, Dialog dialog);
    }
    /**
     * Receives the tapped button and the dialog; the shared instance is dismissed right after this
     * returns.
     */
    public interface OnNegativeClickListener{
        void onClick(View view, Dialog dialog);
    }
    /**
     * CENTER has no case in the text gravity switches, so choosing it keeps the layout's gravity.
     */
    public enum TextGravity {
        LEFT,RIGHT,CENTER
    }

    /**
     * Each of the three values maps to a layout gravity for the buttons panel.
     */
    public enum PanelGravity {
        LEFT,RIGHT,CENTER
    }
    /**
     * The builder is stored before the isAdded check. When the fragment is already added, only the
     * field changes: onViewCreated does not run again, so the views keep their earlier bindings.
     * The cast throws ClassCastException for an activity that is not an AppCompatActivity.
     */
    private Dialog showDialog(Activity activity, Builder builder) {
        this.builder = builder;
        if (!isAdded()) {
            show(((AppCompatActivity) activity).getSupportFragmentManager(), TAG);
        }
        return getDialog();
    }
}
