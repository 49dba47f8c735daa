/*
 * Full-screen browse screen with three panes: category headers, rows for the chosen category, and
 * a details header. onCreate reads the content type and filter extras and the JSON array that
 * ExecuteTask returns for the "Category" extra. loadFragments must run before setupFragments,
 * because it turns that array into the rows fragment's starting category and the list the headers
 * fragment reads. When focus enters the header or rows container, all three panes slide by
 * animating their left margins, and onPostCreate opens the headers at start. Fragments swapped in
 * later are reported back through the update methods, so focus and sliding act on the current
 * views.
 */
package com.garledex.lam_dew.source.UI.CustomView;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.Categorias.Categoria;
import com.garledex.lam_dew.source.UI.GlobalViews.DetailsHeaderFragment;
import com.garledex.lam_dew.source.Utils.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomActivity extends Activity {

    /**
     * Share of the headers container's width by which every pane shifts left when the headers
     * close; a 400 px wide container moves them 360 px.
     */
    private static final float NAVIGATION_DRAWER_SCALE_FACTOR = 0.9f;

    /**
     * Never reassigned, unlike the rows and details fragments, which the update methods can
     * replace.
     */
    private CustomHeadersFragment headersFragment = new CustomHeadersFragment();
    private CustomRowsFragment rowsFragment = new CustomRowsFragment();
    private DetailsHeaderFragment detailsHeaderFragment = new DetailsHeaderFragment();

    private CustomFrameLayout customFrameLayout;
    private List<Categoria> categoryList;
    /**
     * Set when a slide starts, so another toggle in the same direction during the 200 ms slide
     * does nothing.
     */
    private boolean navigationDrawerOpen;

    /**
     * Null until onCreate stores the task result; loadFragments reads its first element.
     */
    public JSONArray jsonArray = null;
    private String TypeContent = "";
    private String TypeFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_custom);

        this.TypeContent = (String) this.getIntent().getSerializableExtra("TypeContent");
        this.TypeFilter = (String) this.getIntent().getSerializableExtra("TypeFilter");

        ExecuteTask task = new ExecuteTask();
        // The call returns the array directly, so it is ready before loadFragments runs.
        this.jsonArray = task.getJSONArray((String) this.getIntent().getSerializableExtra("Category"), this.getApplicationContext());

        // loadFragments must come first, because the rows fragment's category and the category
        // list have to be set before the fragments are attached.
        this.loadFragments();
        this.setupFragments();
    }

    public void setupFragments() {
        // The cast requires activity_custom's root view to be a CustomFrameLayout; any other root
        // throws ClassCastException.
        this.customFrameLayout = (CustomFrameLayout) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        this.setupCustomFrameLayout();

        this.rowsFragment.setTypeContent(this.TypeContent);
        this.rowsFragment.setTypeFilter(this.TypeFilter);
        this.rowsFragment.setCustomActivity(true);

        // commit only schedules the transaction, so the fragment views do not exist yet when this
        // method returns.
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.header_container, this.headersFragment, "CustomHeadersFragment")
                .replace(R.id.rows_container, this.rowsFragment, "CustomRowsFragment")
                .replace(R.id.detailsMovie, this.detailsHeaderFragment, "DetailsHeaderFragment");
        transaction.commit();
    }

    private void setupCustomFrameLayout() {
        this.customFrameLayout.setOnChildFocusListener(new CustomFrameLayout.OnChildFocusListener() {

            // Offers focus to headers, then rows, then details, and stops at the first pane that
            // takes it; returns false when no pane has a view or every pane refuses.
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                if (CustomActivity.this.headersFragment.getView() != null
                        && CustomActivity.this.headersFragment.getView().requestFocus(direction, previouslyFocusedRect))
                    return true;
                else if (CustomActivity.this.rowsFragment.getView() != null
                        && CustomActivity.this.rowsFragment.getView().requestFocus(direction, previouslyFocusedRect))
                    return true;
                else
                    return CustomActivity.this.detailsHeaderFragment.getView() != null
                            && CustomActivity.this.detailsHeaderFragment.getView().requestFocus(direction, previouslyFocusedRect);
            }

            // Focus entering rows_container closes the headers, and focus entering
            // header_container opens them; focus in any other child, such as the details pane,
            // leaves the drawer as it is.
            public void onRequestChildFocus(View child, View focused) {
                if (child.getId() != R.id.rows_container) {
                    if (child.getId() == R.id.header_container) {
                        CustomActivity.this.toggleHeadersFragment(true);
                    }
                } else {
                    CustomActivity.this.toggleHeadersFragment(false);
                }
            }
        });
    }

    public synchronized void toggleHeadersFragment(final boolean doOpen) {
        // A request for the current state does nothing, so repeated focus events do not restart
        // the slide.
        if (doOpen != this.isNavigationDrawerOpen()) {
            // requireNonNull throws NullPointerException if any of the three fragments has no view
            // yet, so this must only run after all their views are created.
            final View headersContainer = (View) Objects.requireNonNull(this.headersFragment.getView()).getParent();
            final View rowsContainer = (View) Objects.requireNonNull(this.rowsFragment.getView()).getParent();
            final View detailsContainer = (View) Objects.requireNonNull(this.detailsHeaderFragment.getView()).getParent();

            // Depends on the measured width, which is 0 before the first layout; the close targets
            // then equal the open targets.
            float containerTranslationX = headersContainer.getWidth() * NAVIGATION_DRAWER_SCALE_FACTOR;

            final int currentHeadersMargin = ((ViewGroup.MarginLayoutParams) headersContainer.getLayoutParams()).leftMargin;
            final int currentRowsMargin = ((ViewGroup.MarginLayoutParams) rowsContainer.getLayoutParams()).leftMargin;
            final int currentDetailsMargin = ((ViewGroup.MarginLayoutParams) detailsContainer.getLayoutParams()).leftMargin;

            // Worked example with a 400 px headers container: closing sets headers to -360, rows
            // to dpToPx(300)-360 and details to dpToPx(270)-360; opening restores 0, dpToPx(300)
            // and dpToPx(270).
            final int headersTargetMargin = doOpen ? 0 : (int) (0 - containerTranslationX);
            final int rowsTargetMargin = doOpen ?
                    Utils.dpToPx(300, this)
                    : (int) (Utils.dpToPx(300, this) - containerTranslationX);
            final int detailsTargetMargin = doOpen ?
                    Utils.dpToPx(270, this)
                    : (int) (Utils.dpToPx(270, this) - containerTranslationX);

            // Deltas are taken from the current margins, so a slide that starts partway through
            // still ends exactly on target.
            final int headersDelta = headersTargetMargin - currentHeadersMargin;
            final int rowsDelta = rowsTargetMargin - currentRowsMargin;
            final int detailsDelta = detailsTargetMargin - currentDetailsMargin;
            Animation anim = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headersContainer.getLayoutParams();
                    // As interpolatedTime runs from 0 to 1, each margin moves from its start value
                    // to its target; the int cast truncates toward zero.
                    lp.leftMargin = (int) (currentHeadersMargin + headersDelta * interpolatedTime);
                    headersContainer.setLayoutParams(lp);

                    lp = (ViewGroup.MarginLayoutParams) rowsContainer.getLayoutParams();
                    lp.leftMargin = (int) (currentRowsMargin + rowsDelta * interpolatedTime);
                    rowsContainer.setLayoutParams(lp);

                    lp = (ViewGroup.MarginLayoutParams) detailsContainer.getLayoutParams();
                    lp.leftMargin = (int) (currentDetailsMargin + detailsDelta * interpolatedTime);
                    detailsContainer.setLayoutParams(lp);
                }
            };

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The flag flips at the start, before any margin has moved.
                    CustomActivity.this.navigationDrawerOpen = doOpen;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The same Animation is started on the parents of the rows and details containers, and
            // each frame's applyTransformation sets all three margins.
            anim.setDuration(200);
            ((View) rowsContainer.getParent()).startAnimation(anim);
            ((View) detailsContainer.getParent()).startAnimation(anim);
        }
    }

    /**
     * Synchronized like toggleHeadersFragment, so the check-then-slide step there sees a
     * consistent flag.
     */
    public synchronized boolean isNavigationDrawerOpen() {
        return this.navigationDrawerOpen;
    }

    /**
     * Called by CustomHeadersFragment after it puts a new rows fragment in rows_container, so that
     * focus and sliding use the attached fragment.
     */
    public void updateCurrentRowsFragment(CustomRowsFragment rowsFragment) {
        this.rowsFragment = rowsFragment;
    }

    /**
     * Swaps the reference only; nothing is attached here.
     */
    public void updateCurrentDetailsFragment(DetailsHeaderFragment detailsHeaderFragment) {
        this.detailsHeaderFragment = detailsHeaderFragment;
    }

    /**
     * Builds the first category from the "cve" and "categoria" keys of element 0. Any failure is
     * printed and skipped: a null or empty array or a missing key leaves categoryList null. If
     * only Categoria.listar fails, the rows fragment already has its category.
     */
    public void loadFragments() {
        try {
            JSONObject jsonObject = this.jsonArray.getJSONObject(0);
            Categoria category = new Categoria(jsonObject.getLong("cve"), jsonObject.getString("categoria"));
            this.rowsFragment.setCategory(category);
            this.categoryList = Categoria.listar(this.jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These getters are read by CustomHeadersFragment when it builds a new rows fragment after a
     * header click.
     */
    public String getTypeContent() {
        return this.TypeContent;
    }

    public String getTypeFilter() {
        return this.TypeFilter;
    }

    public List<Categoria> getCategoryList() {
        return this.categoryList;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onStart, when the committed fragments have views; the open targets do not use
        // the container width, so they work before layout too.
        this.toggleHeadersFragment(true);
        super.onPostCreate(savedInstanceState);
    }

}
