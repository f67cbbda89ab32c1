/*
 * Shows one page of a first-use walkthrough: a title, a message, a colored background and a
 * placeholder phone image, with a video from a URL played over the image. onAttach copies the page
 * data from the arguments, onCreateView fills the views, and a one-shot global layout listener
 * sizes the VideoView to the measured image and starts loading the video. Playback is driven from
 * outside through startVideo and stopVideo. isPrepared and preparedListener let a start requested
 * before the player is ready run when onPrepared fires. The placeholder is hidden once rendering
 * starts and shown again on stop, completion or error.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragment;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

public class PremiumFUEFragment extends NewBaseFragment
{
    private static final String TAG = "PremiumFUEFragment";
    private View viewGroup;
    private VideoView videoView;
    private ImageView image;
    private int imageId;
    private int titleId;
    private String message;
    private int colorId;
    private String url;
    private Uri uri;
    /**
     * Only the last page shows the close icon, which calls back into the host activity.
     */
    private boolean isLastPosition;
    private boolean isPrepared;
    /**
     * Stays true until the first frame renders; until then startVideo leaves the image visible so
     * it keeps covering the video until a frame has been drawn.
     */
    private boolean isFirstPlay = true;
    /**
     * 1-based page number from the adapter, used only as the "page" value in analytics events.
     */
    private int position;
    private PremiumFUEListener listener;
    /**
     * Pending start request. startVideo sets it when the player is not prepared yet, and stopVideo
     * clears it so a later onPrepared does not start a page that was stopped.
     */
    private VideoPreparedListener preparedListener;

    public static PremiumFUEFragment newInstance(int imageId, int titleId, String message, int colorId, String url, boolean isLastPosition, int position)
    {
        PremiumFUEFragment fragment = new PremiumFUEFragment();
        Bundle args = new Bundle();
        args.putInt(PremiumFUEPagerAdapter.IMAGE_ID, imageId);
        args.putInt(PremiumFUEPagerAdapter.TITLE_ID, titleId);
        args.putString(PremiumFUEPagerAdapter.MESSAGE, message);
        args.putInt(PremiumFUEPagerAdapter.COLOR_ID, colorId);
        args.putString(PremiumFUEPagerAdapter.URL, url);
        args.putBoolean(PremiumFUEPagerAdapter.LAST_POSITION, isLastPosition);
        args.putInt(PremiumFUEPagerAdapter.POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        viewGroup = inflater.inflate(R.layout.premium_fue, container, false);

        TextView titleText = (TextView) viewGroup.findViewById(R.id.title_text);
        TextView descriptionText = (TextView) viewGroup.findViewById(R.id.description_text);
        RelativeLayout relativeLayout = (RelativeLayout) viewGroup.findViewById(R.id.relative_layout);
        image = (ImageView) viewGroup.findViewById(R.id.phone_image);
        ImageView backIcon = (ImageView) viewGroup.findViewById(R.id.back_icon);

        titleText.setText(titleId);
        descriptionText.setText(message);
        // colorId and imageId are resource ids, resolved through the activity's context.
        relativeLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));

        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), imageId));

        // On the last page the close icon is shown and forwards to the activity listener. Other
        // pages keep the icon's space but hide it and drop any listener.
        if (isLastPosition)
        {
            backIcon.setVisibility(View.VISIBLE);
            backIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onClickClose();
                }
            });
        }
        else
        {
            backIcon.setVisibility(View.INVISIBLE);
            backIcon.setOnClickListener(null);
        }
        videoView = (VideoView) viewGroup.findViewById(R.id.video);

        // Only parsed here; the URI is handed to the VideoView after layout, in setupVideoUI.
        uri = Uri.parse(url);

        // Deferred because the image has no size until the first layout pass.
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        return viewGroup;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @SuppressWarnings("deprecation")
        public void onGlobalLayout()
        {
            // Removes itself so the video is set up once. removeOnGlobalLayoutListener exists only
            // from API 16, so older devices need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                viewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            setupVideoUI();

        }
    };

    private void setupVideoUI()
    {

        // The video fills the image's content area: width minus both horizontal paddings, height
        // minus only the top padding. For example, a 400x800 image with 20 left, 20 right and 30
        // top padding gives a 360x770 video.
        int width = image.getWidth() - (image.getPaddingRight() + image.getPaddingLeft());
        int height = image.getHeight() - image.getPaddingTop();

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.height = height;
        params.width = width;
        videoView.setLayoutParams(params);
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(onPreparedListener);
        // On error the placeholder is shown again. Returning true marks the error as handled, so
        // VideoView does not show its own error dialog.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                image.setVisibility(View.VISIBLE);
                return true;
            }
        });
        // setVideoURI begins loading, so the download start is logged here; the matching finish is
        // logged in onPrepared.
        Analytics.logEvent("premium-fue-driver-moviedownload-start", "page", Integer.valueOf(position));
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra)
                {
                    // The placeholder stays up until the first frame is actually drawn, not just
                    // until the player is prepared.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what)
                    {
                        // Video is rendering; hide the placeholder image
                        image.setVisibility(View.INVISIBLE);
                        isFirstPlay = false;
                        return true;
                    }
                    return false;
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // After playback ends the placeholder covers the last frame again.
                    image.setVisibility(View.VISIBLE);

                    Analytics.logEvent("premium-fue-driver-movieview-finish", "page", Integer.valueOf(position));
                }
            });

            // Set before the pending listener runs, so later startVideo calls take the direct
            // start path.
            isPrepared = true;

            if (preparedListener != null)
            {
                preparedListener.onPrepared();
            }

            Analytics.logEvent("premium-fue-driver-moviedownload-finish", "page", Integer.valueOf(position));
        }
    };

    public void startVideo()
    {
        // Rewinds on every call, so returning to a page replays from the beginning.
        videoView.seekTo(0);
        if (isPrepared)
        {
            videoView.start();
            // Any pending start is dropped because playback has already begun.
            preparedListener = null;
            Analytics.logEvent("premium-fue-driver-movieview-start", "page", Integer.valueOf(position));

        }
        else
        {
            preparedListener = new VideoPreparedListener()
            {
                @Override
                public void onPrepared()
                {
                    videoView.start();
                    Analytics.logEvent("premium-fue-driver-movieview-start", "page", Integer.valueOf(position));

                }
            };
        }

        // After the first rendered frame the image can be hidden at once; before that, the info
        // listener hides it when rendering starts.
        if (!isFirstPlay)
        {
            image.setVisibility(View.INVISIBLE);
        }
    }

    public void stopVideo()
    {
        // Pauses rather than stops, so the player stays prepared and the next startVideo can start
        // directly.
        image.setVisibility(View.VISIBLE);
        preparedListener = null;
        videoView.pause();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // If the activity does not implement PremiumFUEListener, the cast failure is only logged
        // and listener stays null.
        try
        {
            listener = (PremiumFUEListener) getActivity();
        }
        catch (ClassCastException e)
        {
            Logger.d(TAG, "Activity must implement PremiumFUEListener");
        }
        // Arguments are copied here so the fields are filled before onCreateView uses them.
        Bundle args = getArguments();
        imageId = args.getInt(PremiumFUEPagerAdapter.IMAGE_ID);
        titleId = args.getInt(PremiumFUEPagerAdapter.TITLE_ID);
        message = args.getString(PremiumFUEPagerAdapter.MESSAGE);
        colorId = args.getInt(PremiumFUEPagerAdapter.COLOR_ID);
        url = args.getString(PremiumFUEPagerAdapter.URL);
        isLastPosition = args.getBoolean(PremiumFUEPagerAdapter.LAST_POSITION);
        position = args.getInt(PremiumFUEPagerAdapter.POSITION);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases the player with the view; onCreateView builds a new one next time.
        videoView.stopPlayback();
    }

    @Override
    protected void invalidateData(Intent intent)
    {

    }

    @Override
    protected String[] getActionListenerList()
    {
        return new String[0];
    }

    public interface PremiumFUEListener
    {
        void onClickClose();
    }

    /**
     * Lets startVideo defer its start until onPrepared has run.
     */
    public interface VideoPreparedListener
    {
        void onPrepared();
    }
}
