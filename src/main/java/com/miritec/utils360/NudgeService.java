/*
 * Runs registered nudge classes from an IntentService that is woken by a trigger alarm. A static
 * registry, filled by registerNudgeClasses, is shared by all runs. A trigger intent reaches
 * onHandleIntent, which builds one instance per class, sorts the instances and lets at most one
 * fire. NudgeStore keeps the last and next trigger times under the service's canonical name, and
 * AlarmBuilder sets or cancels the alarm that carries the trigger PendingIntent.
 */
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

public class NudgeService extends IntentService
{
  /**
   * This list lives only in process memory, so classes must be registered in the same process
   * before a trigger arrives; with an empty list a run does nothing.
   */
  private static final ArrayList<Class<? extends Nudge>> nudgeClasses = new ArrayList();
  private final Comparator<Nudge> comparator = new NudgeComparator(this);

  public NudgeService()
  {
    super(NudgeService.class.getCanonicalName());
  }

  private static Intent createTriggerIntent(Context context)
  {
    Intent intent = new Intent(context, NudgeService.class);
    intent.setAction("ACTION_TRIGGER_NEXT");
    return intent;
  }

  private static PendingIntent createTriggerPendingIntent(Context context)
  {
    // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every
    // call, so cancel and schedule address one alarm.
    return PendingIntent.getService(context, 0, createTriggerIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static long getLastTriggerTime(Context context)
  {
    return NudgeStore.getInstance(context).getLastTriggerTime(getServiceKey());
  }

  public static long getNextTriggerTime(Context context)
  {
    return NudgeStore.getInstance(context).getNextTriggerTime(getServiceKey());
  }

  /**
   * The same key is used by the stored-time getters and by recordTrigger, so all of them read and
   * write this service's records.
   */
  private static String getServiceKey()
  {
    return NudgeService.class.getCanonicalName();
  }

  public static void registerNudgeClasses(List<Class<? extends Nudge>> classes)
  {
    Iterator iterator = classes.iterator();
    while (iterator.hasNext())
      iterator.next();
    // Clearing first makes each call replace the registry, so registering the same list twice does
    // not duplicate classes.
    nudgeClasses.clear();
    nudgeClasses.addAll(classes);
  }

  private static void scheduleAlarm(Context context)
  {
    // Cancels the trigger alarm, using the same PendingIntent that scheduleWithBuilder installs.
    new AlarmBuilder(context).setPendingIntent(createTriggerPendingIntent(context)).cancel();
  }

  public static void scheduleWithBuilder(Context context, AlarmBuilder alarmBuilder)
  {
    alarmBuilder.cancel().setPendingIntent(createTriggerPendingIntent(context)).schedule();
  }

  private void triggerNextNudge()
  {
    if (nudgeClasses.size() > 0)
    {
      ArrayList nudges = new ArrayList();
      Iterator classIterator = nudgeClasses.iterator();
      while (classIterator.hasNext())
      {
        Class nudgeClass = (Class)classIterator.next();
        try
        {
          // Each class needs a public constructor that takes a Context; a class that lacks one or
          // fails to construct is caught and left out of this run.
          Nudge nudge = (Nudge)nudgeClass.getConstructor(Context.class).newInstance(this);
          nudges.add(nudge);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (InstantiationException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
      }
      // The order set by NudgeComparator decides which nudge gets the first chance to fire.
      Collections.sort(nudges, this.comparator);
      long now = System.currentTimeMillis();
      Iterator nudgeIterator = nudges.iterator();
      // Set when an alive nudge was seen that did not fire
      boolean aliveNudgeUnfired = false;
      boolean triggered = false;
      while (nudgeIterator.hasNext())
      {
        Nudge nudge = (Nudge)nudgeIterator.next();
        if (!nudge.isAlive())
          continue;
        // At most one nudge fires per run: the first alive nudge, in sorted order, that is active
        // now and whose trigger returns true; its time is recorded and the loop stops.
        if (nudge.isActive(now) && nudge.trigger())
        {
          NudgeStore.getInstance(this).recordTrigger(getServiceKey());
          triggered = true;
          break;
        }
        aliveNudgeUnfired = true;
      }
      // Both flags are false only when no nudge was alive, for example when all three registered
      // nudges report isAlive false, so the alarm is cancelled; an alive nudge that did not fire
      // keeps the alarm.
      if (!triggered && !aliveNudgeUnfired)
        scheduleAlarm(this);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String action;
    if (intent != null)
      action = intent.getAction();
    else
      action = null;
    // Null intents and any other action are ignored.
    if (TextUtils.equals(action, "ACTION_TRIGGER_NEXT"))
      triggerNextNudge();
  }
}
