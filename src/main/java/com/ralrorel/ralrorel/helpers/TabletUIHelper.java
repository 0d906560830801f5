/*
 * Computes pixel sizes for the UI once, at construction, converting fixed dp values through
 * SizeHelper and reading screen size from DeviceInfoHelper. The values live in a UIInfo holding
 * font, tab, action-panel and path-panel sizes plus two UIElementInfo records, one for list rows
 * and one for thumbnail cells. Callers read these through getters, while the values are written
 * from within this class. The thumbnail gutters depend on screen width and can be recomputed later
 * with refreshThumbGutter. Size, UIElementInfo and UIInfo are inner classes, so each instance
 * belongs to a TabletUIHelper.
 */
package com.ralrorel.ralrorel.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralrorel.ralrorel.R;

import java.security.InvalidParameterException;

public class TabletUIHelper {
    public static final String TAG = "TabletUIHelper";
    
    /**
     * A plain mutable width and height pair; getMaximumLoginFrameSize returns the stored instances
     * themselves, not copies.
     */
    public class Size {
        public Size(int w, int h) {
            width = w;
            height = h;
        }
        
        public int width;
        public int height;
    }
    
    public class UIElementInfo {
        
        public void setThumbPhotoSize(final int thumbPhotoSize) {
            this.thumbPhotoSize = thumbPhotoSize;
        }
        
        /**
         * Resolves thumbPhotoBackgroundResId, so that id must be set before this runs.
         */
        private void loadThumbBackground(Context context) {
            thumbPictureBackgroundDrawable = context.getResources().getDrawable(thumbPhotoBackgroundResId);
        }
        
        public int getThumbPhotoSize() {
            return thumbPhotoSize;
        }

        public void setElementHeight(final int elementHeight) {
            this.elementHeight = elementHeight;
        }

        public int getElementHeight() {
            return elementHeight;
        }

        public void setElementWidth(final int elementWidth) {
            this.elementWidth = elementWidth;
        }

        public int getElementWidth() {
            return elementWidth;
        }

        public int getThumbPhotoXOfset() {
            return thumbPhotoXOfset;
        }

        public int getThumbPhotoYOfset() {
            return thumbPhotoYOfset;
        }
        
        public int getGutter() {
            return gutter;
        }

        public Drawable getThumbPictureBackgroundDrawable() {
            return thumbPictureBackgroundDrawable;
        }

        /**
         * Space kept on each side of a thumbnail cell; refreshThumbGutter and getGridColumnWidth
         * both count it twice per cell.
         */
        public int minimalGutter;

        public int thumbPhotoBackgroundResId;
        private int elementHeight;
        private int elementWidth;
        private int thumbPhotoSize;
        private int thumbPhotoXOfset;
        private int thumbPhotoYOfset;
        private int gutter;
        private Drawable thumbPictureBackgroundDrawable;
    }

    public class UIInfo {
        public UIElementInfo getThumbElementInfo() {
            return thumbElementInfo;
        }
        /**
         * Fits as many thumbnail cells across the screen as possible and shares out the rest. The
         * per-side gutter is half of an even share of the leftover over cells plus one, and
         * gridGutter adds half of what still remains as the outer margin. For a width of 1207 and
         * cells of 270 with no minimal gutter there are 4 cells and a leftover of 127. The share
         * is 25 and the gutter 12, which uses 1080 plus 24 times 5, so 7 remains and gridGutter is
         * 3 plus 12, giving 15.
         */
        public void refreshThumbGutter(Context _context) {
            // Refreshes the cached screen properties first so that the width read next is current.
            DeviceInfoHelper.reviewScreenProperties(_context);            
            int fullWidth = DeviceInfoHelper.getScreenWidth();
            int rows = (fullWidth) / (thumbElementInfo.elementWidth + thumbElementInfo.minimalGutter * 2);
            int reminder = fullWidth - (thumbElementInfo.elementWidth * rows);
            int gutter = reminder / (rows + 1);
            thumbElementInfo.gutter = gutter / 2;
            // Halving and then doubling keeps each share even, so it splits equally between the
            // two sides of a cell.
            gutter = thumbElementInfo.gutter * 2; 
            int newReminder = fullWidth - (thumbElementInfo.elementWidth * rows + gutter * (rows + 1));
            gridGutter = newReminder / 2 + thumbElementInfo.gutter;                 
            android.util.Log.i(TAG, "gridGutter  = " + gridGutter);
            android.util.Log.i(TAG, "thumbElementInfo.gutter = " + thumbElementInfo.gutter);
        }
        /**
         * Must run after both background ids are set, as initializeUIInfo arranges.
         */
        private void loadThumbResources(Context context) {
            listElementInfo.loadThumbBackground(context);
            thumbElementInfo.loadThumbBackground(context);
        }
        public UIElementInfo getListElementInfo() {
            return listElementInfo;
        }
        
        public int getTitleFontSize() {
            return titleFontSize;
        }
        
        public int getTextFontSize() {
            return textFontSize;
        }

        public int getGridGutter() {
            return gridGutter;
        }
        
        public int tabButtonIconSize;
        
        private void setMinDisplayWidthWithActionPanel(int minDisplayWidthWithActionPanel) {
            this.minDisplayWidthWithActionPanel = minDisplayWidthWithActionPanel;
        }

        public int getMinDisplayWidthWithActionPanel() {
            return minDisplayWidthWithActionPanel;
        }

        private void setActionButtonMargin(final int actionButtonMargin) {
            this.actionButtonMargin = actionButtonMargin;
        }

        public int getActionButtonMargin() {
            return actionButtonMargin;
        }

        private void setActionButtonIconSize(final int actionButtonIconSize) {
            this.actionButtonIconSize = actionButtonIconSize;
        }

        public int getActionButtonIconSize() {
            return actionButtonIconSize;
        }

        private void setTabButtonSize(final int tabButtonSize) {
            this.tabButtonSize = tabButtonSize;
        }

        public int getTabButtonSize() {
            return tabButtonSize;
        }
        
        private void setActionButtonSize(int actionButtonSize) {
            this.actionButtonSize = actionButtonSize;
        }
        
        public int getActionButtonSize() {
            return actionButtonSize;
        }
        
        private void setTabButtonMargin(int tabButtonMargin) {
            this.tabButtonMargin = tabButtonMargin;
        }

        public int getTabButtonMargin() {
            return tabButtonMargin;
        }
        
        private void setPathPanelHeight(int pathPanelHeight) {
            this.pathPanelHeight = pathPanelHeight;
        }

        public int getPathPanelHeight() {
            return pathPanelHeight;
        }

        private int tabButtonMargin;
        private int tabButtonSize;
        
        /**
         * Both records are created with the UIInfo and filled in by initializeUIInfo.
         */
        private UIElementInfo listElementInfo = new UIElementInfo();
        private UIElementInfo thumbElementInfo = new UIElementInfo();
        private int titleFontSize;
        private int textFontSize;
        private int gridGutter;
        private int pathPanelHeight;
        
        //area for setting action panel sizes
        
        private int actionButtonIconSize;
        private int minDisplayWidthWithActionPanel;
        private int actionButtonMargin;
        private int actionButtonSize;
        
    }
    public static enum UISizeMode {
        BIG,
        SMALL,
    }

    public static enum GridMode {
        LIST,
        THUMB,
    }
    
    /**
     * Fixed sizes that are not converted from dp; getMaximumLoginFrameSize chooses between them by
     * screen orientation.
     */
    private Size maximumLoginFrameLandscapeSize = new Size(500, 600);
    private Size maximumLoginFramePortrateSize = new Size(500, 900);    
    /**
     * Set to BIG by the constructor and not changed anywhere in this class.
     */
    private UISizeMode uiSizeMode;
    private UIInfo uiInfo = new UIInfo();
    

    /**
     * Screen properties are refreshed before any size is computed.
     */
    public TabletUIHelper(Context _context) {
        DeviceInfoHelper.reviewScreenProperties(_context);
        uiSizeMode = UISizeMode.BIG;
        initializeUIInfo(_context);
    }

    public UIInfo getUIInfo() {
        return uiInfo;
    }

    public UISizeMode uiSizeMode() {
        return uiSizeMode;
    }
    
    /**
     * A screen taller than it is wide gets the portrait size; a square or wider screen gets the
     * landscape size.
     */
    public Size getMaximumLoginFrameSize(Context _context) {
        DeviceInfoHelper.reviewScreenProperties(_context);
        if(DeviceInfoHelper.getScreenHeight() > DeviceInfoHelper.getScreenWidth()) {
            return maximumLoginFramePortrateSize;
        } else {
            return maximumLoginFrameLandscapeSize;
        }
    }
    
    /**
     * Order matters: element widths, the minimal gutter and the background ids are all assigned
     * before loadThumbResources and refreshThumbGutter read them. Tab buttons are 72dp on a tablet
     * and 50dp otherwise. The action button icon size and margin are stored as given, without dp
     * conversion. At density 2, for example, the 46dp action button becomes 92 pixels.
     */
    private void initializeUIInfo(Context _context) {
        uiInfo.titleFontSize = SizeHelper.dp(18, _context);
        uiInfo.textFontSize = SizeHelper.dp(16, _context);
        uiInfo.setTabButtonSize(SizeHelper.dp( isTablet(_context) ? 72 : 50, _context));
        uiInfo.tabButtonIconSize = SizeHelper.dp(48, _context);
        uiInfo.setTabButtonMargin(0);
        
        uiInfo.setActionButtonSize(SizeHelper.dp(46, _context));
        uiInfo.setActionButtonIconSize(28);
        uiInfo.setActionButtonMargin(12);
        
        uiInfo.setMinDisplayWidthWithActionPanel(SizeHelper.dp(570, _context));
        
        uiInfo.setPathPanelHeight(SizeHelper.dp(30, _context));
        
        uiInfo.listElementInfo.elementHeight = SizeHelper.dp(68, _context);
        uiInfo.listElementInfo.elementWidth = SizeHelper.dp(280, _context);

        uiInfo.listElementInfo.thumbPhotoSize = SizeHelper.dp(54, _context);
        uiInfo.listElementInfo.thumbPhotoXOfset = SizeHelper.dp(0, _context);
        uiInfo.listElementInfo.thumbPhotoYOfset = SizeHelper.dp(0, _context);
        uiInfo.listElementInfo.gutter = SizeHelper.dp(0, _context);
        uiInfo.listElementInfo.thumbPhotoBackgroundResId = R.drawable.ng_image;
        
        
        uiInfo.thumbElementInfo.elementHeight = SizeHelper.dp(180, _context);
        uiInfo.thumbElementInfo.elementWidth = SizeHelper.dp(180, _context);

        uiInfo.thumbElementInfo.thumbPhotoSize = SizeHelper.dp(180, _context);
        uiInfo.thumbElementInfo.thumbPhotoXOfset = SizeHelper.dp(0, _context);
        uiInfo.thumbElementInfo.thumbPhotoYOfset = SizeHelper.dp(0, _context);
        uiInfo.thumbElementInfo.gutter = 0;
        
        uiInfo.thumbElementInfo.thumbPhotoBackgroundResId = R.drawable.ng_image;
        uiInfo.thumbElementInfo.minimalGutter = SizeHelper.dp(0, _context);
        
        uiInfo.loadThumbResources(_context);
        uiInfo.refreshThumbGutter(_context);
    }
    
    /**
     * THUMB gives the thumbnail cell width and LIST gives the list row height; any other value,
     * including null, throws InvalidParameterException.
     */
    public int getIconSize(final GridMode gridMode) {
        int res = -1;
        
        if(gridMode == GridMode.THUMB) {
            res = uiInfo.thumbElementInfo.elementWidth;
        } else if (gridMode == GridMode.LIST) {
            res = uiInfo.listElementInfo.elementHeight;
        } else {
            throw new InvalidParameterException("getIconSize - Unsupported grdiMode");
        }
        
        if(res < 0) {
            android.util.Log.e(TAG, "getIconSize - SIZE not detected!!!");
            res = uiInfo.listElementInfo.elementWidth;
        }
        
        return res;
    }
    
    /**
     * A thumbnail column is the cell width plus minimalGutter on both sides; a null gridMode
     * throws NullPointerException from the equals call.
     */
    public int getGridColumnWidth(GridMode gridMode) {
        int res;
        
        if(gridMode.equals(GridMode.LIST)) {
            res = uiInfo.listElementInfo.getElementWidth();
        } else if(gridMode.equals(GridMode.THUMB)) {
            res = uiInfo.thumbElementInfo.getElementWidth() + uiInfo.thumbElementInfo.minimalGutter * 2;
        } else {
            throw new InvalidParameterException("Unknown GridMode value");
        }
        return res;     
    }

    /**
     * The largest thumbnail photo either layout uses; as set up here that is the 180dp thumbnail
     * size rather than the 54dp list size.
     */
    public int getMaximumPictureThumbSize() {
        return Math.max(uiInfo.listElementInfo.thumbPhotoSize, uiInfo.thumbElementInfo.thumbPhotoSize);
    }

    public UISizeMode getUiSizeMode() {
        return uiSizeMode;
    }
    
    /**
     * Delegates the decision to DeviceInfoHelper with a threshold of 4.5; initializeUIInfo uses
     * the answer to pick the tab button size.
     */
    public boolean isTablet(android.content.Context context) {
        return DeviceInfoHelper.isTablet(context, 4.5);
    }
}
