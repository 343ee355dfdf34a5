package com.zalbemex.adapters;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalbemex.FilesManager;
import com.zalbemex.R;
import com.zalbemex.RingtoneDetailActivity;
import com.zalbemex.RingtoneListFragment;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.RingtoneListModel;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

/**
 * RecyclerView adapter for ringtone campaign cards. Each card can preview its ringtone in place.
 */
public class RingtoneCardAdapter extends RecyclerView.Adapter<RingtoneCardAdapter.MyViewHolder> {

    private Context mContext;
    private List<RingtoneListModel> ringtoneList;

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, name;
        public ImageView thumbnail;
        ImageButton play;
        /**
         * adRingtone and mPlayer live on the holder, so a card's playback state stays with its
         * view.
         */
        Ringtone adRingtone;
        MediaPlayer mPlayer;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.card_ringtone_title);
            name = view.findViewById(R.id.card_ringtone_name);
            play = view.findViewById(R.id.card_ringtone_play);
            thumbnail = view.findViewById(R.id.card_ringtone_image);
        }
    }

    public RingtoneCardAdapter(Context mContext, List<RingtoneListModel> ringtoneList) {
        this.mContext = mContext;
        this.ringtoneList = ringtoneList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflates the cardview layout.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ringtone_view, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final RingtoneListModel ringtone = ringtoneList.get(position);

        holder.title.setText(ringtone.getTitle());
        holder.name.setText(ringtone.getRingtoneName());
        Glide.with(mContext).load(Uri.decode(ringtone.getLogo())).into(holder.thumbnail);

        try {
            // Looks up the stored ringtone for this card's campaign. Without one, the holder drops
            // the ringtone of a card it showed before and the play button is dimmed again.
            List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "campaign_id = ?", ringtone.getCampaign_id());
            if (!ringtones.isEmpty()) {
                holder.adRingtone = ringtones.get(0);
                holder.play.setAlpha(1f);
                holder.play.setBackgroundResource(0);
                holder.play.setBackgroundResource(R.drawable.ic_music_play);
            } else {
                holder.adRingtone = null;
                holder.play.setAlpha(0.3f);
            }
        } catch (Exception e) {
            Log.i("com.zalbemex", "campaign not available");
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ringtonelist = new Intent(mContext, RingtoneListFragment.class);
                mContext.startActivity(ringtonelist);
                // The detail screen is started after the list screen so it opens on top. It
                // receives the ad id under "AdId".
                Intent detail = new Intent(mContext, RingtoneDetailActivity.class);
                detail.putExtra("AdId", ringtone.getAdId());
                mContext.startActivity(detail);
            }
        });

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // play button
                if (v.getAlpha() == 1f) {
                    try {
                        v.setAlpha(0.9f);
                        holder.play.setBackgroundResource(0);
                        holder.play.setBackgroundResource(R.drawable.ic_music_stop);
                        String decodedUrl = URLDecoder.decode(holder.adRingtone.getRingtonePath(), "UTF-8");
                        // The file name is the last path segment of the URL-decoded ringtone path.
                        // For example, ".../tones/my%20tone.mp3" gives "my tone.mp3", which is
                        // then looked up in the application directory.
                        String fileName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
                        Uri ringToneFile = Uri.parse("file://" + getRingToneFile(fileName).getAbsolutePath());
                        holder.mPlayer = new MediaPlayer();
                        holder.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        holder.mPlayer.setDataSource(mContext, ringToneFile);
                        holder.mPlayer.prepare();
                        holder.mPlayer.start();
                        // When playback ends on its own, the player is released and the button
                        // returns to the play state.
                        holder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                holder.mPlayer.release();
                                holder.mPlayer = null;
                                v.setAlpha(1f);
                                holder.play.setBackgroundResource(0);
                                holder.play.setBackgroundResource(R.drawable.ic_music_play);
                            }
                        });
                    } catch (Exception e) {
                        Log.i("com.zalbemex", "Playback error, ringtone detail " + e.getMessage());
                        // A player that failed to start is released and the button plays again.
                        if (holder.mPlayer != null) {
                            holder.mPlayer.release();
                            holder.mPlayer = null;
                        }
                        v.setAlpha(1f);
                        holder.play.setBackgroundResource(R.drawable.ic_music_play);
                    }
                } else if (v.getAlpha() == 0.9f && holder.mPlayer != null && holder.mPlayer.isPlaying()) {
                    // stop button
                    holder.mPlayer.stop();
                    // The player is released after stopping, and the reference is nulled so the
                    // next tap creates a fresh player.
                    holder.mPlayer.release();
                    holder.mPlayer = null;
                    v.setAlpha(1f);
                    holder.play.setBackgroundResource(0);
                    holder.play.setBackgroundResource(R.drawable.ic_music_play);
                }
            }
        });
    }

    /**
     * Only builds the path; whether the file exists is not checked here.
     */
    private File getRingToneFile(String fileName) {
        return new File(FilesManager.getApplicationDirectory() + "/" + fileName);
    }

    @Override
    public int getItemCount() {
        return ringtoneList.size();
    }


}
