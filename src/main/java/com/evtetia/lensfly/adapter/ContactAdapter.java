/*
 * Shows UserBean contacts in a list, with a letter header above each group, fast-scroll sections
 * and prefix search. contacts is the list also given to the ArrayAdapter superclass, so clearing
 * and refilling it changes the rows shown. contactsCopy keeps the full set. notifyDataSetChanged
 * copies contacts into it, except while MyFilter publishes results, which it marks with the
 * filtering flag. getSections builds the two section maps that getPositionForSection and
 * getSectionForPosition read, so it has to run before them.
 */
package com.evtetia.lensfly.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fingerchat.hulian.R;
import com.evtetia.lensfly.bean.UserBean;
import com.evtetia.lensfly.smack.entity.JID;
import com.evtetia.lensfly.utils.L;
import com.evtetia.lensfly.utils.LensImUtil;
import com.evtetia.lensfly.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录显示
 * 
 */
public class ContactAdapter extends ArrayAdapter implements SectionIndexer {

    /**
     * 通讯数据列表
     */
	List<UserBean> contacts;


    /**
     * 通讯数据列表备份，主要是用于过滤的时候用
     */
    List<UserBean> contactsCopy;

    /**
     * Rebuilt by getSections; index 0 is always the search header.
     */
    List<String> sectionTitles;
    /**
     * 上下文
     */
    private Context context;
    /**
     * Zero selects the default lens_row_contact layout in getView.
     */
    private int layoutResId;

    /**
     * Created lazily by getFilter and reused afterwards.
     */
    private MyFilter filter;

    /**
     * 是否正在进行过滤
     */
    private boolean filtering;

	private LayoutInflater inflater;
    /**
     * 字母列表显示的背景
     */
	protected Drawable headerBackground;
    /**
     * 字母显示的字体颜色
     */
	protected int headerColor;
	/**
	 * Zero for either value keeps the layout's own style; nameSize is applied in pixels.
	 */
	protected int nameSize;
	protected int nameColor;
    /**
     * 是否隐藏check box
     */
	private boolean hideCheckbox;

    /**
     * 分组起始位置与每个位置所属的分组
     */
    private SparseIntArray sectionStartPositions;
    /**
     * Maps each row position to its section index. Both maps are null until getSections first
     * runs.
     */
    private SparseIntArray positionSections;

    /**
     * Avatars are cached in memory and on disk, with the default avatar shown while loading and
     * for empty URIs. RGB_565 uses 2 bytes per pixel instead of 4.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.default_avatar)
            .showImageOnLoading(R.drawable.default_avatar)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * 保存当前被选中的用户
     */
    List<UserBean> checkedUsers;

    /**
     * The copy keeps every contact while a search shrinks contacts in place.
     */
    public ContactAdapter(Context context, int layoutResource,
                          List<UserBean> objects, boolean hideCheckbox) {
		super(context, layoutResource, objects);
		this.context = context;
		this.layoutResId = layoutResource;
		this.contacts = objects;
        // For filter 对过滤数据进行备份
		contactsCopy = new ArrayList<UserBean>();
		contactsCopy.addAll(objects);

		this.inflater = LayoutInflater.from(context);
		this.hideCheckbox = hideCheckbox;
	}

    /**
     * 设置字母标题的背景
     */
	public ContactAdapter setHeaderBackground(Drawable drawable) {
		this.headerBackground = drawable;
		return this;
	}
    /**
     * 设置被选中的用户列表
     */
	public void setCheckedUsers(List<UserBean> checkedUsers) {
		// Kept by reference; getView marks a row as checked when this list contains its user.
		this.checkedUsers = checkedUsers;
	}

	protected class MyFilter extends Filter {
		/**
		 * Holds the backup of every contact, so a non-empty prefix searches all contacts, not only
		 * the rows currently shown. An empty prefix restores all of them.
		 */
		List<UserBean> sourceContacts = null;

		public MyFilter(List<UserBean> myList) {
			sourceContacts = myList;
		}

		/**
		 * 接收搜索文字 并检测是否存在
		 */
		@Override
		protected synchronized FilterResults performFiltering(CharSequence prefix) {
			// Under the Filter contract this runs on a worker thread, while publishResults runs on
			// the UI thread.
			FilterResults results = new FilterResults();

			if (sourceContacts == null) {
				sourceContacts = new ArrayList<UserBean>();
			}
			L.log("ContactAdapter", "contacts original size: " + sourceContacts.size());
			L.log("ContactAdapter", "contacts copy size: " + contactsCopy.size());
            // 如果搜索条件为空 不过滤
			if (prefix == null || prefix.length() == 0) {
				results.values = contactsCopy;
				results.count = contactsCopy.size();
			} else {

				String prefixString = prefix.toString();

				int count = sourceContacts.size();
				ArrayList<UserBean> newContacts = new ArrayList<UserBean>();

				for (int index = 0; index < count; index++) {
					UserBean contact = sourceContacts.get(index);

					String nick = contact.getNick() == null ? "" : contact.getNick();
					// The nickname test is case-sensitive; the pinyin test lowercases both sides.
					// For example, prefix "LI" matches pinyin "liming", but matches nickname "li"
					// only via pinyin.
					String pinyin = contact.getPinyin() == null ? "" : contact.getPinyin().toLowerCase();
					// 按昵称或拼音前缀匹配
					if (nick.startsWith(prefixString) || pinyin.startsWith(prefixString.toLowerCase())) {
						newContacts.add(contact);
					} else {
						// Splitting on single spaces lets a later word match: prefix "Mi" finds
						// nickname "Li Ming" through "Ming".
						final String[] words = nick.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case nick starts with space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newContacts.add(contact);
								break;
							}
						}
					}
				}

				results.values = newContacts;
				results.count = newContacts.size();
			}
            L.log("ContactAdapter", "contacts filter results size: " + results.count);

			return results;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			// Refills the adapter's backing list, so the rows shown change to the results.
			contacts.clear();

			contacts.addAll((List<UserBean>) results.values);
            L.log("ContactAdapter", "publish contacts filter results size: " + results.count);

			// The flag stops the notifyDataSetChanged override from overwriting the full backup
			// with filtered rows. With zero results the list is invalidated instead, which leaves
			// the backup untouched.
			if (results.count > 0) {
				filtering = true;
				notifyDataSetChanged();
				filtering = false;
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

    /**
     * 设置字体颜色
     */
	public ContactAdapter setNameColor(int color) {
		this.nameColor = color;
		return this;
	}

    /**
     * 设置字体的大小
     */
	public ContactAdapter setNameSize(int size) {
		this.nameSize = size;
		return this;
	}
	public ContactAdapter setHeaderColor(int color) {
		this.headerColor = color;
		return this;
	}
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Filter getFilter() {
		// One filter per adapter, bound to the backup list at its first request.
		if (filter == null)
			filter = new MyFilter(contactsCopy);
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return getUser(position);
	}

	@Override
	public int getPositionForSection(int section) {
        // SparseIntArray.get returns 0 for an unknown key, so out-of-range sections map to row 0.
        return sectionStartPositions.get(section);
    }
	@Override
	public int getSectionForPosition(int position) {

        return positionSections.get(position);
    }
	@Override
	public Object[] getSections() {
        // Example with first chars [#, A, B, B, C]: titles become [search header, A, B, C], with
        // starts {0:0, 1:1, 2:2, 3:4}. Row 0 always belongs to the search header section and never
        // adds its own title.
        sectionStartPositions = new SparseIntArray();
        positionSections = new SparseIntArray();
        int i = 0;
        final int count = getCount();

        sectionTitles = new ArrayList<>();
        sectionTitles.add(getContext().getString(R.string.search_header));

        sectionStartPositions.put(0, 0);
        positionSections.put(0, 0);
        for (int j = 1; j < count; j++) {
            String section = getUser(j).getFristChar();
            int x = sectionTitles.size() -1;
            // A new section begins only where the first char differs from the last title added.
            // Equal chars that are not next to each other therefore form separate sections.
            if (sectionTitles.get(x) != null && !sectionTitles.get(x).equals(section)) {
                sectionTitles.add(section);
                i++;
                sectionStartPositions.put(i, j);
            }
            positionSections.put(j, i);
        }
        return sectionTitles.toArray(new String[sectionTitles.size()]);

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder vh;

		View retView;
		if (convertView == null) {
			vh = new ViewHolder();

			if (layoutResId == 0) {
				 retView = inflater.inflate(R.layout.lens_row_contact, null);
			}else{
				 retView = inflater.inflate(layoutResId, null);
			}
			vh.avatar = (ImageView) retView.findViewById(R.id.avatar);
			vh.name = (TextView) retView.findViewById(R.id.name);
			vh.header = (TextView) retView.findViewById(R.id.header);
			vh.checkbox = (ImageView) retView.findViewById(R.id.iv_checkbox);
			vh.validIcon = (ImageView) retView.findViewById(R.id.isValid);

			retView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
			retView = convertView;
		}

		final UserBean user = getUser(position);

		// INVISIBLE keeps the checkbox's space in the row. Its background is only changed while a
		// checked list is set.
		if (hideCheckbox) {
			vh.checkbox.setVisibility(View.INVISIBLE);
		} else {
			vh.checkbox.setVisibility(View.VISIBLE);
			if (checkedUsers != null) {

				if (checkedUsers.contains(user)) {
					vh.checkbox.setBackgroundResource(R.drawable.click_check_box);
				} else {
					vh.checkbox.setBackgroundResource(R.drawable.check_box);
				}
			}
		}

        if(user == null){
            Log.d("ContactAdapter",position + "");
        }

		// Falls back to the account when the nickname is empty; the name is trimmed before
		// display.
		String username = StringUtils.isEmpty(user.getNick()) ? user.getAccount() : user.getNick();
        String header = user.getFristChar();

        // Set header Title
        if (position == 0 || header!= null && !header.equals(getUser(position - 1).getFristChar())) {
            if (TextUtils.isEmpty(header)) {
                vh.header.setVisibility(View.GONE);
            } else {
                vh.header.setVisibility(View.VISIBLE);
                vh.header.setText(header);
            }
        } else {
            vh.header.setVisibility(View.GONE);
        }

		if (user.isValid()) {
			vh.validIcon.setVisibility(View.VISIBLE);
		} else {
			vh.validIcon.setVisibility(View.GONE);
		}

		if(nameColor!=0)
			vh.name.setTextColor(nameColor);
		if(nameSize!=0)
			vh.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
		if(headerBackground!=null)
			vh.header.setBackgroundDrawable(headerBackground);
		if(headerColor!=0)
			vh.header.setTextColor(headerColor);
		vh.name.setText(username.trim());

        // The avatar URL is built from the name part of the user's JID.
        ImageLoader.getInstance().displayImage(LensImUtil.getAvatarUrl(JID.getName(user.getUserJid())),vh.avatar,imageOptions);
		return retView;
	}

	public UserBean getUser(int position) {
		// Reads from the superclass, which holds the same list as contacts.
		return (UserBean) super.getItem(position);
	}


	public class ViewHolder {
		public TextView name;
		public TextView header;
		public ImageView avatar;
		public ImageView checkbox;
		public ImageView validIcon;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Re-syncs the backup after outside edits to contacts. Filter publishing skips this step
		// so that a search never shrinks the full set.
		if (!filtering) {
			contactsCopy.clear();
			contactsCopy.addAll(contacts);
		}

	}
}
