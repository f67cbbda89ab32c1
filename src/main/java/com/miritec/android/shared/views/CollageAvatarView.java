/*
 * Abstract image view for avatars built from one or several family members; subclasses decide how
 * members are shown. Selection is disabled: setSelected ignores its argument and isSelected always
 * returns false.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miritec.android.core.models.gson.FamilyMember;

import java.util.List;

public abstract class CollageAvatarView extends ImageView {
	
	public CollageAvatarView(Context context) {
		super(context);
	}

    public CollageAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public abstract void setFamilyMembers(List<FamilyMember> members);    
    public abstract void setFamilyMember(FamilyMember member);
    
	// No op 
	@Override
	public void setSelected(boolean selected) { }
	
	@Override
	public boolean isSelected() { return false; }
}
