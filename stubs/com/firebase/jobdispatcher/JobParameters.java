// Stand-in for Firebase JobDispatcher (not served by any registry): what a job carries.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getTag();

    Bundle getExtras();

    JobTrigger getTrigger();
}
