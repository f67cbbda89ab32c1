package com.miritec.utils360;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Handles ACTION_TRIGGER_NEXT by building every registered Nudge and firing the first one, in
 * comparator order, that is alive, active and accepts the trigger.
 */
public class NudgeService extends IntentService
{
  private static final ArrayList<Class<? extends Nudge>> nudgeClasses = new ArrayList();
  private final Comparator<Nudge> comparator = new NudgeComparator(this);

  public NudgeService()
  {
    super(NudgeService.class.getCanonicalName());
  }

  private static Intent createTriggerIntent(Context paramContext)
  {
    Intent localIntent = new Intent(paramContext, NudgeService.class);
    localIntent.setAction("ACTION_TRIGGER_NEXT");
    return localIntent;
  }

  private static PendingIntent createTriggerPendingIntent(Context paramContext)
  {
    // Request code 0 with FLAG_UPDATE_CURRENT (134217728) yields a matching PendingIntent on every
    // call, so cancel and schedule address one alarm.
    return PendingIntent.getService(paramContext, 0, createTriggerIntent(paramContext), 134217728);
  }

  public static long getLastTriggerTime(Context paramContext)
  {
    return NudgeStore.getInstance(paramContext).getLastTriggerTime(getServiceKey());
  }

  public static long getNextTriggerTime(Context paramContext)
  {
    return NudgeStore.getInstance(paramContext).getNextTriggerTime(getServiceKey());
  }

  private static String getServiceKey()
  {
    return NudgeService.class.getCanonicalName();
  }

  public static void registerNudgeClasses(List<Class<? extends Nudge>> paramList)
  {
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
      localIterator.next();
    // Each call replaces the whole list, and classes from earlier calls are dropped.
    nudgeClasses.clear();
    nudgeClasses.addAll(paramList);
  }

  private static void scheduleAlarm(Context paramContext)
  {
    new AlarmBuilder(paramContext).setPendingIntent(createTriggerPendingIntent(paramContext)).cancel();
  }

  public static void scheduleWithBuilder(Context paramContext, AlarmBuilder paramAlarmBuilder)
  {
    paramAlarmBuilder.cancel().setPendingIntent(createTriggerPendingIntent(paramContext)).schedule();
  }

  private void triggerNextNudge()
  {
    if (nudgeClasses.size() > 0)
    {
      ArrayList localArrayList = new ArrayList();
      Iterator localIterator1 = nudgeClasses.iterator();
      while (localIterator1.hasNext())
      {
        Class localClass = (Class)localIterator1.next();
        try
        {
          // A class needs a public constructor taking a Context; one without it, or whose
          // constructor throws, is skipped.
          Nudge localNudge = (Nudge)localClass.getConstructor(new Class[] { Context.class }).newInstance(new Object[] { this });
          localArrayList.add(localNudge);
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
        }
        catch (InstantiationException localInstantiationException)
        {
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
        }
      }
      Collections.sort(localArrayList, this.comparator);
      long l = System.currentTimeMillis();
      Iterator localIterator2 = localArrayList.iterator();
      // Set when an alive nudge was seen that did not fire
      boolean bool = false;
      boolean triggered = false;
      while (localIterator2.hasNext())
      {
        Nudge localNudge4 = (Nudge)localIterator2.next();
        if (!localNudge4.isAlive())
          continue;
        if (localNudge4.isActive(l) && localNudge4.trigger())
        {
          NudgeStore.getInstance(this).recordTrigger(getServiceKey());
          triggered = true;
          // At most one nudge fires per run.
          break;
        }
        bool = true;
      }
      // Runs only when no nudge fired and none alive remained unfired.
      if (!triggered && !bool)
        scheduleAlarm(this);
    }
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    String str;
    if (paramIntent != null)
      str = paramIntent.getAction();
    else
      str = null;
    // Null intents and other actions do nothing.
    if (TextUtils.equals(str, "ACTION_TRIGGER_NEXT"))
      triggerNextNudge();
  }
}
