/*
 * Shows a swipeable full-screen gallery. onCreate copies the image URLs from the launching intent
 * into a static list, and the pager adapter builds one fragment per URL on demand. Each fragment
 * reads its URL from its arguments and asks the shared image loader to fetch it, showing a
 * progress spinner in place of the gesture image view while loading. The loader and URL list are
 * static so the nested static fragment class can reach them.
 */
package lk.bhasha.puvath.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.polites.android.GestureImageView;

import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.model.LinkedImage;

/**
 * Full-screen pager of images. It expects the extra "img_links" (an ArrayList of LinkedImage) and an
 * optional "selected_image" start index, which defaults to 0.
 */
public class ImageViewActivity extends FragmentActivity {
	/**
	 * Static so the static fragment can use it; it is set in onCreate, so fragments rely on the
	 * activity having been created.
	 */
	private static ImageLoader imageLoader;
	/**
	 * Replaced on each onCreate; the adapter and fragments read whichever list was set last.
	 */
	private static List<String> imageLinks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PuvathApplication.GoogleAnalyticSendView(ImageViewActivity.class
				.getSimpleName());

		imageLoader = ImageLoader.getInstance();

		// Defaults to 0, the first image, when the extra is absent.
		int img_pos = getIntent().getIntExtra("selected_image", 0);
		imageLinks = new ArrayList<String>();
		// Only each image's source URL is kept; the extra must be present, since the loop iterates
		// it directly.
		for (LinkedImage image : (ArrayList<LinkedImage>) getIntent().getSerializableExtra("img_links"))
			imageLinks.add(image.getImgSrc());

		NewsImageViewAdapter mAdapter = new NewsImageViewAdapter(
				getSupportFragmentManager());

		ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		
		mPager.setAdapter(mAdapter);

		// Set after the adapter, because the pager can only move to a page once it knows the page
		// count.
		mPager.setCurrentItem(img_pos);
	}

	/**
	 * One page showing a single image, with a progress spinner while it loads. Public, with a
	 * no-argument constructor, since the FragmentManager recreates it after a restart.
	 */
	public static class ImageItemFragment extends Fragment {
		private String image_link;

		public ImageItemFragment() {
		}

		// The link is kept in the arguments too, so the fragment the system recreates shows it.
		public ImageItemFragment(String link) {
			image_link = link;
			Bundle arguments = new Bundle();
			arguments.putString("image_link", link);
			setArguments(arguments);
		}

		public static Fragment newInstance(String link) {
			ImageItemFragment fragment = new ImageItemFragment(link);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Read from the arguments rather than the field, since a fragment the system recreates
			// has only its arguments.
			image_link = getArguments().getString("image_link");
			RelativeLayout convertView = (RelativeLayout) inflater.inflate(
					R.layout.imageview_fragment, null);
			final ProgressBar progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			final GestureImageView imageView = (GestureImageView) convertView
					.findViewById(R.id.img_detailImage);

			imageLoader.displayImage(
					image_link,
					imageView,
					ImageConfigs.getImageThumbConfigs(getActivity(),
							imageLoader, getActivity().getResources()
									.getDrawable(R.drawable.ic_broken)),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The image view is hidden while loading, so only the spinner shows.
							progress.setVisibility(View.VISIBLE);
							imageView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// On failure the spinner is removed and the image view shown again,
							// the same as on success.
							progress.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
							imageView.setVisibility(View.VISIBLE);
						}

						// Cancellation leaves the spinner and the hidden image view as they were.
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			return convertView;
		}
	}

	class NewsImageViewAdapter extends FragmentPagerAdapter {

		public NewsImageViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
			// existing ones are reused.
			return ImageItemFragment.newInstance(imageLinks.get(position));
		}

		@Override
		public int getCount() {
			return imageLinks.size();
		}
	}
}
