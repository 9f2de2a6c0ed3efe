/*
 * Backs a list of PassObject entries, each a group or a contact, drawn as avatar tiles with an
 * optional remove icon. Callers change the list through addImage, removeImage or
 * searchAndRemoveImage, and each of these triggers a redraw. setVisible sets whether rows show the
 * remove icon on their next getView. A contact row shows its cached profile JPEG when the file
 * exists; otherwise it, like a group row, gets a rounded tile with one upper-cased letter.
 */
package com.obberix.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public	class CustomGoupAdapter extends BaseAdapter  
	{
		private Context context;
		private int length = 0;
		int textSize;
		int width;
		ImageLoader imageLoader;
		ArrayList<PassObject> groups = new ArrayList<PassObject>();
		private LayoutInflater infalter;
		private boolean visible;
		
		public CustomGoupAdapter(Context context) 
		{
			super();
			this.context = context;
			// Both sizes are converted from dp to pixels; at density 2.0 textSize is 40 px and
			// tiles use twice that, 80 px.
			width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40, context.getResources().getDisplayMetrics()));
			imageLoader = ImageLoader.getInstance();
			textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
	                 context.getResources().getDisplayMetrics());
			infalter =(LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		public int getCount() 
		{
			return groups.size();
		}

		
		public Object getItem(int position) 
		{
			return groups.get(position);
		}
		
		public void addImage(PassObject group)
		{
				groups.add(group);	
				notifyDataSetChanged();
		}
		
		public void removeImage(PassObject group)
		{
				// ArrayList.remove drops only the first element that equals the argument.
				groups.remove(group);
				notifyDataSetChanged();
		}
		
		/**
		 * Matches on contactId when the argument has one, otherwise on groupId, and removes every
		 * match. Removing through the iterator avoids a ConcurrentModificationException.
		 */
		public void searchAndRemoveImage(PassObject group)
		{
			Iterator<PassObject> iter = groups.iterator();
			while (iter.hasNext())
			{
				PassObject g = iter.next();
				if(group.contactId != null)
				{
					if(group.contactId.equals(g.contactId))
						iter.remove();
				}
				else
				{
					if(group.groupId.equals(g.groupId))
						iter.remove();
				}
			}
			notifyDataSetChanged();
		}

		
		public long getItemId(int position) 
		{
			return 0;
		}
		
		/**
		 * Stored in the row's tag so that recycled rows skip findViewById.
		 */
		public class ViewHolder
		{
			ImageView contactImage, removeContactImage;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				// create a new view of my layout and inflate it in the row
				convertView = infalter.inflate( R.layout.custom_group_item, null);
				holder = new ViewHolder();
				holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);	
				holder.removeContactImage = (ImageView) convertView.findViewById(R.id.removeContactImage);	
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row may still have a load pending for its previous position; cancelling
			// it and showing gray first keeps an old image from landing on this row.
			imageLoader.cancelDisplayTask(holder.contactImage);
			holder.contactImage.setImageResource(android.R.color.darker_gray);
			if(isVisible()){
				holder.removeContactImage.setVisibility(View.VISIBLE);
			}else{
				holder.removeContactImage.setVisibility(View.GONE);
			}
			Commons.logIt("profile", "contactMsisdn - " + groups.get(position).contactMsisdn + " position " + position);
			
			// A null number marks a group entry, which gets the first letter of its group name.
			if(groups.get(position).contactMsisdn == null) 
			{
				TextDrawable groupDrawable = TextDrawable.builder()
			            .beginConfig()
			            .textColor(Color.BLACK)
			            .useFont(Typeface.DEFAULT)		            
			            .fontSize(textSize*2) /* size in px */		            
			            .bold()
			            .toUpperCase()
			            .endConfig()			  		            
			            .buildRoundRect(groups.get(position).groupName.substring(0,1), Color.parseColor("#BAEBFF"), 10);
				holder.contactImage.setImageDrawable(groupDrawable);
			} 
			else 
			{
			
				if(new File(Commons.profileImagesDir+groups.get(position).contactMsisdn+".jpeg").exists()) {
					
					Commons.loadImage(imageLoader,"file://"+ Commons.profileImagesDir+groups.get(position).contactMsisdn+".jpeg",holder.contactImage);
				}else
				{
					TextDrawable contactDrawable;
					// TextUtils.isEmpty covers both null and "", and in that case the tile falls
					// back to the number's first digit.
					if(TextUtils.isEmpty(groups.get(position).contactName)){

						contactDrawable = TextDrawable.builder()
				            .beginConfig()
				            .textColor(Color.BLACK)
				            .useFont(Typeface.DEFAULT)		            
				            .fontSize(textSize*2) /* size in px */		            
				            .bold()
				            .toUpperCase()
				            .endConfig()
				  		
				            .buildRoundRect(groups.get(position).contactMsisdn.substring(0,1), Color.parseColor("#BAEBFF"), 10);
							holder.contactImage.setImageDrawable(contactDrawable);
					
					}
					else
					{
						contactDrawable = TextDrawable.builder()
					            .beginConfig()
					            .textColor(Color.BLACK)
					            .useFont(Typeface.DEFAULT)		            
					            .fontSize(textSize*2) /* size in px */		            
					            .bold()
					            .toUpperCase()
					            .endConfig()					  		                   
					            .buildRoundRect(groups.get(position).contactName.substring(0,1), Color.parseColor("#BAEBFF"), 10);
								holder.contactImage.setImageDrawable(contactDrawable);
					
					}			
				}
			}
			return convertView;
		}


		public boolean isVisible() {
			return visible;
		}


		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
