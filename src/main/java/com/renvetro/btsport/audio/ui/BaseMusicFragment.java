/*
 * Shared base for the music list fragments. It supplies library queries, list scroll-state
 * helpers, back-stack listener bookkeeping and background album-art loading. Queries go through
 * the service's media manager and return an empty list when the service or the manager is absent.
 * setExcludeMode() stores the flag and calls onModeChanged(), which subclasses override to refresh
 * themselves. Album art is loaded by an AsyncTask that is referenced from an AsyncDrawable placed
 * on the ImageView, so a later request for the same view can find that task and keep it or cancel
 * it.
 */
package com.renvetro.btsport.audio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.fragment.PagerFragment;
import com.renvetro.btsport.model.library.Album;
import com.renvetro.btsport.model.library.Artist;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class BaseMusicFragment
        extends ListenerFragment implements PagerFragment.OnTabChangeListener {
	
	/**
	 * The manager a listener was registered with. It is kept so that unregisterListener() removes
	 * the listener from that same manager even if getListManager() would now return a different
	 * one.
	 */
	private FragmentManager listManager;
	
	/** 除外モードフラグ */
	private boolean excludeMode = false;
	
	/**
	 * A public flag that parent list fragments copy into their children; ArtistListFragment also
	 * passes it to setSortable().
	 */
	public boolean fromSelection = false;
	
	
	/**
	 * {@link ImageView}に対して、引数のIDのAlbumArtを読み込むタスクを開始してよいか判定する。<br>
	 * 別のIDを読み込み中のタスクがあればキャンセルする。<br>
	 * 
	 * @param artworkId 読み込みたいAlbumArtのID。<br>
	 * @param imageView 読み込み後に AlbumArtを設定したいImageView。<br>
	 * @return 同じ画像を読み込み中のとき false。ImageViewにタスク設定可能時 true。<br>
	 */
	public static boolean shouldLoadArtwork(Long artworkId, ImageView imageView) {
		// artworkId must not be null, since equals() is called on it. When the view carries no
		// task, the answer is true.
		ArtworkLoadTask artworkLoadTask = getArtworkTask(imageView);

		if (artworkLoadTask != null) {
			Long loadingArtworkId = artworkLoadTask.artworkId;
			if (!artworkId.equals(loadingArtworkId)) {
				// 違うものを読み込もうとしているようなので、
				// Taskをキャンセルさせる
				artworkLoadTask.cancel(true);
			} else {
				// すでに 同じTrackのArt をロードしようとしているらしい
				return false;
			}
		}

		return true;
	}
	
	/**
	 * 引数のImageViewにタスクが設定されている場合、そのタスクを返す。<br>
	 * 見つからなければnullを返す。<br>
	 * 
	 * @param imageView ImageViewからArtwork読み込みタスクを探す。<br>
	 * @return 読み込みTask。Taskがない場合はnull。<br>
	 */
	private static ArtworkLoadTask getArtworkTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable installed by loadArtwork() carries a task. Any other drawable,
			// or a task whose weak reference has already been collected, gives null.
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}

		return null;
	}
	
	/**
	 * {@link ImageView}に対して、引数のIDのAlbumArtを読み込む。<br>
	 * {@link AsyncTask}にバックグラウンドで読み込ませ、<br>
	 * 読み込みが完了するまでは placeholder で指定されるBitmapでImageViewを<br>
	 * 取り替えておく。<br>
	 * 
	 * @param context Resources取得用。Bitmapデコード時に必要。<br>
	 * @param artworkId 読み込みたい Bitmap の DatabaseId<br>
	 * @param imageView 読み込んだ Bitmap を設定したい ImageView<br>
	 * @param placeholder 読み込み完了するまで ImageView に保持する Bitmap<br>
	 */
	public void loadArtwork(Context context, Long artworkId,
			ImageView imageView, Bitmap placeholder) {
		Bitmap cachedArtwork = AudioDataManager.getCachedAlbumArt(artworkId);
		if (cachedArtwork != null) {
			// A cache hit is set immediately, without starting a task.
			imageView.setImageBitmap(cachedArtwork);
		} else if (shouldLoadArtwork(artworkId, imageView)) {
			ArtworkLoadTask artworkLoadTask = new ArtworkLoadTask(imageView);

			// ImageViewのイメージを、AsyncTask にすり替える
			AsyncDrawable asyncDrawable = new AsyncDrawable(
					context.getResources(), placeholder, artworkLoadTask);
			// The drawable shows the placeholder and links the view to its task, which is how
			// shouldLoadArtwork() and applyBitmap() recognise that task later.
			imageView.setImageDrawable(asyncDrawable);

			// 読み込み開始
			artworkLoadTask.execute(artworkId);
		}
	}
	
	protected void saveListState(Bundle savedInstanceState, ListView listView)
	{
		if (savedInstanceState != null && listView != null)
		{
			// The key must match the one that restoreListState() reads back.
			savedInstanceState.putParcelable(
					"BaseMusicFragment.BUNDLE_KEY_LIST_VIEW_PARCELABLE", listView.onSaveInstanceState());
		}
	}
	
	protected void registerListener(FragmentManager.OnBackStackChangedListener listener)
	{
		final FragmentManager listManager = getListManager();
		listManager.addOnBackStackChangedListener(listener);
		// Stored after registering so that unregisterListener() targets the same manager.
		this.listManager = listManager;
	}
	
	protected void notifyTrackSelected(TrackRow trackRow)
	{
		FragmentActivity activity = getActivity();
		if(activity != null)
		{
			if(activity instanceof TrackSelectionHost.TrackSelectionListener)
			{
				((TrackSelectionHost.TrackSelectionListener)activity).onTrackSelected(trackRow);
			}
		}
	}
	
	protected void onModeChanged()
	{
		
	}
	
	/**
	 * Reloads the tracks a list shows. Lists that show tracks override it.
	 */
	public void reloadTracks()
	{
		
	}
	
	/**
	 * 除外モード判定
	 * @return true：除外モード
	 */
	protected boolean isExcludeMode()
	{
		return excludeMode;
	}
	
	/**
	 * 有効なリストマネージャを取得します
	 */
	protected FragmentManager getListManager() {
		FragmentManager currentManager = getChildManagerCompat();
		// Falls back to getChildFragmentManager() when the host manager is missing or its back stack is empty.
		if(currentManager == null || currentManager.getBackStackEntryCount() == 0) {
			currentManager = getChildFragmentManager();
		}
		return currentManager;
	}
	
	protected List<Artist> getArtistList()
	{
		MainService service = getMainService();
		if(service != null)
		{
			AudioDataManager audioDataManager = service.getMediaManager();
			if(audioDataManager != null)
			{
				return audioDataManager.getArtists();
			}
		}
		
		return Collections.emptyList();
	}
	
	protected List<TrackRow> getAllTracks() {
		return getAlbumTracks(null);
	}
	
	protected List<TrackRow> getAlbumTracks(Album album)
	{
		return getFilteredTracks(album, null);
	}
	
	protected List<TrackRow> getFilteredTracks(Album album, Artist artist)
	{
		MainService service = getMainService();
		if(service != null)
		{
			AudioDataManager audioDataManager = service.getMediaManager();
			if(audioDataManager != null)
			{
				// Album and artist together select that artist's tracks on the album, and an album
				// alone selects the album's tracks. With no album the artist is ignored and every
				// track is returned.
				if(album == null || artist == null) {
					if(album != null) {
						return audioDataManager.getTracksOfAlbum(album);
					}
					else {
						return audioDataManager.getTracks();
					}
				}
				else {
					return audioDataManager.getTracksOfAlbumByArtist(album, artist);
				}
			}
		}
		return Collections.emptyList();
	}
	
	protected List<Album> getAlbumList(Artist artist)
	{
		MainService service = getMainService();
		if(service != null) {
			AudioDataManager audioDataManager = service.getMediaManager();
			if(audioDataManager != null) {
				if(artist == null) {
					// A null artist means every album.
					return audioDataManager.getAlbums();
				}
				else {
					return audioDataManager.getAlbumsOfArtist(artist);
				}
			}
		}
		return Collections.emptyList();
	}
	
	@Override
	public void onTabSelected() {
		
	}
	
	protected void restoreListState(Bundle savedInstanceState, ListView listView)
	{
		if(savedInstanceState != null && listView != null) {
			if (savedInstanceState.containsKey("BaseMusicFragment.BUNDLE_KEY_LIST_VIEW_PARCELABLE")) {
				listView.onRestoreInstanceState(savedInstanceState.getParcelable("BaseMusicFragment.BUNDLE_KEY_LIST_VIEW_PARCELABLE"));
			}
		}
	}
	
	protected void unregisterListener(FragmentManager.OnBackStackChangedListener listener)
	{
		if(listManager == null)
		{
			// Falls back to the current list manager when no registration was stored. The field is
			// cleared afterwards, so the next call looks the manager up again.
			listManager = getListManager();
		}
		listManager.removeOnBackStackChangedListener(listener);
		listManager = null;
	}
	
	/**
	 * リストモード変更
	 * @param mode true:除外モード、false:通常のアルバムソングモード
	 */
	public void setExcludeMode(boolean mode)
	{
		excludeMode = mode;
		// onModeChanged() runs on every call, even when the mode is unchanged.
		onModeChanged();
	}
	
	@Override
	public void onTabUnselected() {
		FragmentManager listManager = getChildFragmentManager();
		if(listManager.getBackStackEntryCount() > 0) {
			// 先頭のエントリまでを含めてバックスタックを戻す
			listManager.popBackStack(listManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	/**
     * Bitmapを読み込むためのAsyncTaskクラス
     */
    private class ArtworkLoadTask extends AsyncTask<Long, Void, Bitmap> {
        private Long artworkId;
        private final WeakReference<ImageView> imageViewReference;

        public ArtworkLoadTask(ImageView iv) {
            // A weak reference, so a pending task does not keep a discarded view alive.
            imageViewReference = new WeakReference<ImageView>(iv);
        }
        protected Bitmap loadBitmap(Long... params) {
            artworkId = params[0];
            return AudioDataManager.loadAlbumArt(getContext(), artworkId);
        }

        protected void applyBitmap(Bitmap newBitmap) {
            // Bitmap読み込み完了
            if (isCancelled()) {
                // A cancelled task throws its result away.
                newBitmap = null;
            }

            if (newBitmap != null) {
                final ImageView imageView =
                        imageViewReference.get();
                final ArtworkLoadTask artworkLoadTask = getArtworkTask(imageView);
                // AsyncTaskと現在のImageViewが同じか確認して、同じなら、Bitmapを設定する
                if (artworkLoadTask == this) {
                    imageView.setImageBitmap(newBitmap);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }
    }
    
    /**
     * ArtworkLoadTaskを保持するDrawableクラス
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished or cancelled task alive.
         */
        private final WeakReference<ArtworkLoadTask> artworkLoadTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                ArtworkLoadTask artworkLoadTask) {
            super(res, bitmap);
            artworkLoadTaskReference =
                    new WeakReference<ArtworkLoadTask>(artworkLoadTask);
        }

        public ArtworkLoadTask getTask() {
            return artworkLoadTaskReference.get();
        }
    }
	
}
