/*
 * Home screen for the package selected in ModelsLibrary: it shows the package's cover image, a row
 * of coloured category boxes, and the visible top-level items from the package's imsmanifest.xml.
 * onCreate must call setPackage first, because setupItemList and fillItemListFromItw both read
 * modelPackage. The item list is read from the .itw package through MultiPackage and parsed with
 * XMLDOMParser. Each item whose isvisible attribute is "true" becomes a ViewHomeItem. A tap on the
 * cover opens ActivityReader, and box taps are dispatched by view id through clickOnBox.
 */
package com.valmevia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmevia.configuration.Configuration;
import com.valmevia.custom_views.ViewHomeItem;
import com.valmevia.models.ModelPackage;
import com.valmevia.models.ModelsLibrary;
import com.valmevia.player.R;
import com.valmevia.tools.Tools;
import com.valmevia.tools.XMLDOMParser;
import com.valmevia.tools.ZipManager;
import com.valmevia.tools.l;
import com.oc.pkg.MultiPackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivityHome extends ActivityCustomized {
	
	private LinearLayout linearLayoutItemList;
	private View vCoverMask;
	/**
	 * Set by setPackage and read by setupItemList and the fill methods; it is null until
	 * setPackage runs.
	 */
	private ModelPackage modelPackage;
	/**
	 * Built on the first call to fillItemListFromItw and reused on later calls for this activity
	 * instance.
	 */
	private MultiPackage myPackage;
	
	/**
	 * Copies the currently selected package out of ModelsLibrary; it has to run before any method
	 * that reads modelPackage.
	 */
	public void setPackage(){
		
		modelPackage = ModelsLibrary.getInstance().getPackageSelected();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		l.i("Activity Homeeeeee");
		super.onCreate(savedInstanceState);
		
		
		
		setContentView(R.layout.layout_home);
		
		// The order matters: the package is loaded first, then the boxes, the cover image and the
		// manifest items.
		setPackage();
		setupViewBox();
		setupItemList();
		fillItemListFromItw();
		
		vCoverMask = findViewById(R.id.iv_cover_mask);
		vCoverMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnCover();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// No items are added to the menu; the method only returns true.
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	/**
	 * Builds the same item list as fillItemListFromItw, but reads the manifest from a zip whose
	 * path comes from the first file of the package's first item.
	 */
	private void fillItemListFromZip() {
		
		String path = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + modelPackage.items.get(0).files.get(0).path;
		 XMLDOMParser xmlDomParser = new XMLDOMParser();	 
		 linearLayoutItemList = (LinearLayout)findViewById(R.id.home_itemlist);

		 try {
			 
			// ZipManager returns a stream for the imsmanifest.xml entry inside the archive at that
			// path.
			InputStream inputStream = ZipManager.getInstance().getInputStream(path,"imsmanifest.xml");
	
			Document docXMLParse = xmlDomParser.getDocument(inputStream);
		    
		    NodeList nList = docXMLParse.getElementsByTagName("organizations");
			Element organizations = (Element) nList.item(0);
			
			nList = organizations.getElementsByTagName("organization");
			Element mainItems = (Element) nList.item(0);
			
			// getChildNodes returns only direct children, so items nested inside other items are
			// not listed.
			NodeList items = mainItems.getChildNodes();
			
			
			Node itemTemp;
			Element item;
			
			for (int i = 0; i < items.getLength(); i++) {
				itemTemp = items.item(i);				
				
				// Whitespace text nodes and other non-item children are skipped by this name
				// check.
				if (itemTemp.getNodeName().equals("item")){
					item = (Element)items.item(i);
					
					// Under DOM rules getAttribute returns an empty string when the attribute is
					// missing, so an item without isvisible is hidden.
					if (item.getAttribute("isvisible").equals("true"))
					{
						ViewHomeItem vItem = new ViewHomeItem(this);
						vItem.initialize( xmlDomParser.getValue(item, "title"), R.drawable.home_tablet);
						linearLayoutItemList.addView(vItem);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Error: ", "---------Error " + e.toString());
			e.printStackTrace();
		}
	}
	
	private void fillItemListFromItw() {
		// The downloaded package file, where ServerManager also opens it
		String path = Configuration.PATH_ABSOLUTE_FILES_DOWNLOADED + File.separator + modelPackage.package_identifier + File.separator + modelPackage.files.get(0).path;
		// Every occurrence of "zip" anywhere in the path is replaced, so ".../pkg/course.zip"
		// becomes ".../pkg/course.itw".
		path = path.replace("zip", "itw");
		
		byte[] bytes = null;
		
		//el package hay que generarlo para cada cosa diferente se trabaje
		if (myPackage == null)
		{
			// If unwrap throws, myPackage is already assigned an empty MultiPackage, so later
			// calls skip this block and do not retry.
			try
			{
				myPackage = new MultiPackage();
				myPackage.addPackage( com.oc.pkg.Package.unwrap(path, "", "0"));
				
				if (myPackage == null)
					Log.e("Error: ", "No se puede crear el package, es null. " + path);
			}
			catch (Exception e) 
			{
    			Log.e("Error: ", "Se ha producido un error al buscar el package " + e.toString());
    			e.printStackTrace();
			}
		}
		
		try {
    		// The File entry gives the size, and the Reader copies the contents into the buffer.
    		com.oc.pkg.Package.File f = myPackage.getFile("imsmanifest.xml");
    		com.oc.pkg.Package.File.Reader fr = myPackage.getFileReader("imsmanifest.xml");
    		
    		// For a size of zero or less, bytes stays null; the ByteArrayInputStream constructor
    		// below then throws, the second catch logs it, and no items are added.
    		int numBytes = f.getSize();
    		if (numBytes > 0)
    		{
    			bytes = new byte[numBytes];
    			fr.get(bytes);
    		}
    	}
    	catch (Exception e) {
    		Log.e("Error: ", "File not found.");
			e.printStackTrace();
    	}
		
		 XMLDOMParser xmlDomParser = new XMLDOMParser();	 
		 linearLayoutItemList = (LinearLayout)findViewById(R.id.home_itemlist);

		 try {
			
			// Parsing from here on matches fillItemListFromZip: the first organization of the
			// first organizations element, then its visible direct item children.
			Document docXMLParse = xmlDomParser.getDocument( new ByteArrayInputStream(bytes) );
		    
		    NodeList nList = docXMLParse.getElementsByTagName("organizations");
			Element organizations = (Element) nList.item(0);
			
			nList = organizations.getElementsByTagName("organization");
			Element mainItems = (Element) nList.item(0);
			
			NodeList items = mainItems.getChildNodes();
			
			
			Node itemTemp;
			Element item;
			
			for (int i = 0; i < items.getLength(); i++) {
				itemTemp = items.item(i);				
				
				if (itemTemp.getNodeName().equals("item")){
					item = (Element)items.item(i);
					
					if (item.getAttribute("isvisible").equals("true"))
					{
						ViewHomeItem vItem = new ViewHomeItem(this);
						vItem.initialize( xmlDomParser.getValue(item, "title"), R.drawable.home_tablet);
						linearLayoutItemList.addView(vItem);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Error: ", "---------Error " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects each of the four icons in the last-actions navbar to its own click handler.
	 */
	private void setupViewLastActionsNavbar() {
		
		View navbar = findViewById(R.id.home_lastactions_navbar);
		
		ImageView ivNotes = (ImageView)navbar.findViewById(R.id.home_lastactions_notes);
		ivNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnLastActionsNotes();
			}
		});
		
		ImageView ivFelt = (ImageView)navbar.findViewById(R.id.home_lastactions_felt);
		ivFelt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnLastActionsFelt();
			}
		});
		
		ImageView ivBookmark = (ImageView)navbar.findViewById(R.id.home_lastactions_bookmark);
		ivBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnLastActionsBookMark();
			}
		});
		
		ImageView ivActivity = (ImageView)navbar.findViewById(R.id.home_lastactions_activity);
		ivActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnLastActionsActivity();
			}
		});
	}
	
	/**
	 * text, icon and color are resource ids; id is final so that the listener can pass it on to
	 * clickOnBox.
	 */
	private void setupBox(final int id, int text, int icon, int color) {
		
		View box = findViewById(id);
		
		TextView boxText = (TextView)box.findViewById(R.id.tv_home_box);
		ImageView boxIv = (ImageView)box.findViewById(R.id.iv_home_box);
		
		boxText.setText(getString(text));
		boxIv.setImageResource(icon);
		
		box.setBackgroundColor(getResources().getColor(color));
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnBox(id);
			}
		});
	}
	
	private void setupViewBox() {
		
		setupBox(R.id.home_activities, R.string.activities, R.drawable.home_bookmark, R.color.custom_color_box_blue);
		setupBox(R.id.home_evaluations, R.string.evaluations, R.drawable.home_evaluation, R.color.custom_color_box_red);
		setupBox(R.id.home_califications, R.string.califications, R.drawable.home_califications, R.color.custom_color_box_yellow);
		setupBox(R.id.home_multimedia, R.string.multimedia, R.drawable.home_multimedia, R.color.custom_color_box_orange);
		setupBox(R.id.home_notes, R.string.notes, R.drawable.home_notes, R.color.custom_color_box_green);
		
		// The outstanding label is not built by setupBox, but its clicks still go through
		// clickOnBox under its own view id.
		TextView tvOutstanding = (TextView)findViewById(R.id.home_outstanding);
		tvOutstanding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnBox(R.id.home_outstanding);
			}
		});
	}
	
	private void setupItemList(){
		
		ImageView ivMainImage = ((ImageView)findViewById(R.id.iv_cover));
		// Cover path: external storage root, then PATH_STORAGE, then the package's webpath, then
		// its image file name.
		String pathName = Environment.getExternalStorageDirectory() + File.separator + Configuration.PATH_STORAGE + File.separator + modelPackage.webpath  + File.separator + modelPackage.image;
		
		Bitmap bmp = Tools.decodeFile(pathName);
		
		// If the bitmap cannot be decoded, a bundled placeholder drawable is shown instead.
		if (bmp != null)
			ivMainImage.setImageBitmap(bmp);
		else
			ivMainImage.setImageResource(R.drawable.package_notfound_old);

	}

	/**
	 * Chooses a handler by view id; ids that match no case are ignored.
	 */
	private void clickOnBox(int id) {
		
		switch (id) {
		case R.id.home_activities:
			
			clickOnActivities();
			break;
			
		case R.id.home_evaluations:
			
			clickOnEvaluations();
			break;
			
		case R.id.home_califications:
			
			clickOnCalifications();
			break;
			
		case R.id.home_multimedia:
			
			clickOnMultimedia();
			break;
			
		case R.id.home_notes:
			
			clickOnNotes();
			break;
			
		case R.id.home_outstanding:
			
			clickOnOutStanding();
			break;
		}
	}
	
	private void clickOnActivities() { 
		
	}
	
	private void clickOnEvaluations() {
		
	}
	
	private void clickOnCalifications() {
		
	}
	
	private void clickOnMultimedia() {
		
	}
	
	private void clickOnNotes() {
		
	}
	
	private void clickOnOutStanding() {
		
	}
	
	private void clickOnLastActionsNotes() {
		
	}
	
	private void clickOnLastActionsFelt() {
		
	}
	
	private void clickOnLastActionsActivity() {
		
	}
	
	private void clickOnLastActionsBookMark() {
		
	}
	
	private void clickOnCover() {
		
	    // Opens ActivityReader with no extras; this activity is not finished, so it stays on the
	    // back stack.
	    Intent intentActivityReader = new Intent(this, ActivityReader.class);
	    startActivity(intentActivityReader);
	}
}
