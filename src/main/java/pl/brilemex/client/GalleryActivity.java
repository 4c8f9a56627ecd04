package pl.brilemex.client;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.brilemex.client.model.Metadata;
import pl.brilemex.client.os.SearchPhotosAsyncTask;
import pl.brilemex.client.widget.ImagePagerAdapter;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private ImagePagerAdapter adapter;

    private List<Metadata> images = new ArrayList<Metadata>();

    private SilentSearchPhotosAsyncTask task;

    private int pages;

    private int position;

    // The first page the list holds; positions in the list count from it.
    private int page;



    private boolean firstExecution = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        position = getIntent().getExtras().getInt("position");
        // Positions arrive as one flat index across 20-item pages, with pages counted from 1. For
        // example, position 47 gives page 3 and in-page position 7.
        page = position / 20 + 1;
        position = position % 20;

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new ImagePagerAdapter(this, images);


        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        // The first page is fetched once per screen, so coming back to it adds nothing twice.
        SearchPhotosAsyncTask asyncTask = new SearchPhotosAsyncTask(this, getResources());
        asyncTask.execute(page + "");
    }

    /**
     * Called with each loaded page. The total page count and the initial selection are taken only
     * from the first call.
     */
    public void setImages(Metadata metadata) {
        if(firstExecution) {
            pages = metadata.pages;
        }

        if (metadata.getContents() != null) {

            for (Metadata content : metadata.getContents()) {
                images.add(content);
            }

            adapter.notifyDataSetChanged();
        }

        if(firstExecution) {
            // This runs after the first page's items are in the adapter, so the pager has an item
            // at this position to move to.
            viewPager.setCurrentItem(position);
            firstExecution = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Only one background page fetch may run at a time; selections made while it runs start
        // nothing.
        if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            int currentPage = page + position / 20;
            int lastPage = page + (images.size() - 1) / 20;

            // Selection within the first five items fetches the previous page, and within the last
            // five of the list fetches the page after the last one held, unless the edge page is
            // already reached.
            if(position < 5 && currentPage > 1) {
                task = new SilentSearchPhotosAsyncTask();

                task.execute(currentPage - 1, -1);

            } else if(position > images.size() - 6 && lastPage != pages) {

                task = new SilentSearchPhotosAsyncTask();
                task.execute(lastPage + 1, 1);
            }
        }


    }


    /**
     * The second argument decides placement: positive appends the page's items, otherwise they are
     * put in front in their order and the pager moves with them, so the picture shown stays.
     * Failures are swallowed and give a null result.
     */
    private class SilentSearchPhotosAsyncTask extends AsyncTask<Integer, Integer, Metadata> {

        private boolean append;

        @Override
        protected Metadata doInBackground(Integer... params) {
            append = params[1] > 0;

            try {

                return getRepository().searchPhotos(params[0]);

            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Metadata metadata) {
            super.onPostExecute(metadata);
            if (metadata == null) {
                return;
            }
            if (append) {
                images.addAll(metadata.getContents());
            } else {
                images.addAll(0, metadata.getContents());
                page--;
            }
            adapter.notifyDataSetChanged();
            if (!append) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + metadata.getContents().size(), false);
            }
        }
    }

}
