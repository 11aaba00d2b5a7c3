/*
 * Shows saved missions as cards, each with its date and a snapshot decoded from stored bytes. The
 * adapter tracks one selected position. Tapping a snapshot moves the selection, and only the
 * selected card shows its button bar. Delete removes the model from storage and from the list.
 * Load starts the map screen with the mission's id as an extra. The constructor keeps the caller's
 * list itself, so deletions here also change the caller's list.
 */
package com.valvalia.altizure.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalia.altizure.MapActivity;
import com.valvalia.altizure.R;
import com.valvalia.altizure.dbflow.MissionModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class MissionViewAdapter extends RecyclerView.Adapter<MissionViewAdapter.MissionViewHolder> {

  private static final String TAG = MissionViewAdapter.class.getName();

  private List<MissionModel> mMissions;
  /**
   * The index of the card whose button bar is visible. It starts at 0, so the first card opens
   * expanded, and it is shifted on deletions.
   */
  private int mSelectedPosition = 0;
  /**
   * Refreshed by every onCreateViewHolder and checked for null before each use. A cleared
   * reference only skips the toast or the launch.
   */
  WeakReference<Context> mParentContext;

  public MissionViewAdapter(List<MissionModel> missions) {
    mMissions = missions;
  }

  public class MissionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CardView mCardView;
    private TextView mTextView;
    private ImageView mImageView;

    public MissionViewHolder(View itemView) {
      super(itemView);
      mCardView = (CardView) itemView.findViewById(R.id.mission_item_cardview);
      mTextView = (TextView) itemView.findViewById(R.id.mission_item_title);

      mImageView = (ImageView) itemView.findViewById(R.id.mission_item_snapshot);
      mImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Rebinds the old selection so it hides its bar, then the new one so it shows its bar.
      // Tapping the selected card just rebinds it twice.
      notifyItemChanged(mSelectedPosition);
      mSelectedPosition = getLayoutPosition();
      notifyItemChanged(mSelectedPosition);
    }
  }

  @Override
  public MissionViewAdapter.MissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    Context parentContext = parent.getContext();
    // onBindViewHolder relies on this field. Binding always needs a holder created here first, so
    // it is set by then.
    mParentContext = new WeakReference<Context>(parentContext);
    View view = LayoutInflater.from(parentContext)
        .inflate(R.layout.cardview_mission_item, parent, false);

    MissionViewHolder vh = new MissionViewHolder(view);
    return vh;
  }

  @Override
  public void onBindViewHolder(final MissionViewHolder missionViewHolder, int position) {
    final View buttonBar = missionViewHolder.mCardView.findViewById(R.id.mission_item_buttonbar);

    final MissionModel missionModel = mMissions.get(position);
    missionViewHolder.mTextView.setText(missionModel.getDate());

    try {
      byte[] snapshot = missionModel.getSnapshot();
      Bitmap bitMap = bytesToBitmap(snapshot);

      // An empty snapshot gives null, and decodeByteArray also returns null for bytes it cannot
      // decode. In both cases the image is left as it was.
      if (bitMap != null) {
        missionViewHolder.mImageView.setImageBitmap(bitMap);
      }
    } catch (IOException e) {
      if (mParentContext.get() != null) {
        Toast.makeText(mParentContext.get(), "Snapshot data corrupted", Toast.LENGTH_SHORT).show();
      }
    }

    missionViewHolder.mCardView.findViewById(R.id.mission_item_action_delete)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The position is read at click time, because earlier deletions shift items after
            // binding. NO_POSITION means the holder is being removed, so the click is ignored.
            final int adapterPosition = missionViewHolder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
              return;
            }
            missionModel.delete();
            mMissions.remove(adapterPosition);
            notifyItemRemoved(adapterPosition);
            // Keeps the same mission selected: with 3 selected, deleting 1 moves the selection to
            // 2. Deleting the selected item leaves the index on the item that moves into its
            // place.
            if (adapterPosition < mSelectedPosition) {
              mSelectedPosition--;
            }
          }
        });

    missionViewHolder.mCardView.findViewById(R.id.mission_item_action_load)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final int adapterPosition = missionViewHolder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
              return;
            }
            final Context context = mParentContext.get();
            if (context != null) {

              Intent intent = new Intent(context, MapActivity.class);
              intent.putExtra("EXTRA_LOAD_MISSION_ID",
                      mMissions.get(adapterPosition).getId());
              context.startActivity(intent);
            }
          }
        });

    // Adjust the visibility of the button bar
    if (mSelectedPosition == position) {
      buttonBar.setVisibility(View.VISIBLE);
    } else {
      buttonBar.setVisibility(View.GONE);
    }
  }

  @Override
  public int getItemCount() {
    return mMissions.size();
  }

  private Bitmap bytesToBitmap(byte[] snapshot) {
    // A zero-length array gives null without decoding; any other length is decoded in full.
    return (snapshot.length != 0) ? BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length) : null;
  }
}
