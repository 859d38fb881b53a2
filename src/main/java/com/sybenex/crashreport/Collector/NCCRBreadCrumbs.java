/*
 * Keeps a bounded, oldest-first queue of breadcrumb records, each a JSONObject with type,
 * breadcrumb and time, mirrored to the "breadCrumbs" key of the "nccr" shared preferences.
 * leaveBreadCrumb shortens the message, evicts old entries, queues the record and saves the whole
 * queue, while loadBreadCrumbs replaces the queue with what was saved. The save writes the queue's
 * toString, which for a LinkedList of JSONObjects is JSON array text, so loadBreadCrumbs can parse
 * it back. Saving and loading go through CrashReporter.getContext, so the context must be set
 * before either is called.
 */
package com.sybenex.crashreport.Collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCCRBreadCrumbs {
    /**
     * Type of BreadCrumbs
     */
    public enum BREADCRUMB_TYPE {
        /**
         * These codes are stored as "type" in each record, and getBreadCrumbs compares entries
         * against code 1 to find handled exceptions.
         */
        USER_DEFINED(0),
        HANDLED_EXCEPTION(1),
        UN_HANDLED_EXCEPTION(2);

        private final int code;

        BREADCRUMB_TYPE(int code) { this.code = code; }

        public int getCode()   { return code; }
    }

    // Queue to store BreadCrumbs
    Queue<Object> breadCrumbQueue;
    /**
     * Only leaveBreadCrumb enforces this bound; loadBreadCrumbs queues every saved entry without
     * trimming.
     */
    int maxCount;

    public NCCRBreadCrumbs(int maxCount) {
        this.maxCount = maxCount;
        breadCrumbQueue = new LinkedList<Object>();

        NccrLog.logInfo("NCCRBreadCrumbs is initialized with max count : " + String.valueOf(maxCount));
    }

    /*
    * Queue에 담긴 데이터를 반환한다.
    * @param afterDeleteHandledException : 앞쪽 데이터를 잘라낼지 여부
    * @return 파라미터가 false 일때 BreadCrumb 의 모든 데이터를 반환한다
    *         true 이고 HandledException 이 두 개 이상이면 끝에서 두 번째 HandledException 이후의 데이터를 반환한다.
    * */
    public Queue<Object> getBreadCrumbs(boolean afterDeleteHandledException) {
        // Returns the live queue itself rather than a copy, so the caller sees later additions.
        if (!afterDeleteHandledException) {
            NccrLog.logInfo("GetBreadCrumbs : " + breadCrumbQueue.toString());
            return breadCrumbQueue;
        }

        Queue<Object> data = new LinkedList<Object>();
        // The queue is copied into a list because a Queue cannot be walked backwards with a
        // ListIterator.
        List list = new ArrayList(breadCrumbQueue);
        ListIterator iter = list.listIterator(list.size());
        int deleteCount = 0;
        int currentEachCount = 0;
        int skipCount = 0;

        // Walks from newest to oldest until two handled exceptions are seen. For [U,H,U,H,U], the
        // walk stops at index 0 with skipCount = 5 - 4 + 1 = 2, returning [U,H,U]. With [H,U,H]
        // the second H is at index 0, the loop ends first, skipCount is set after the loop to 1
        // and [U,H] is returned.
        while (iter.hasPrevious()) {
            // The check runs at the top of the next pass, one element after the second handled
            // exception was counted.
            if (deleteCount > 1 ) {
                skipCount = breadCrumbQueue.size() - currentEachCount + 1;
                break;
            }
            else {
                currentEachCount++;
            }

            try {
                Object o = iter.previous();
                // Each entry is parsed again from its text, so a malformed entry is logged and
                // skipped without being counted.
                JSONObject jsonData = new JSONObject(o.toString());
                int type = Integer.valueOf(jsonData.get("type").toString());
                if (type == BREADCRUMB_TYPE.HANDLED_EXCEPTION.getCode()) {
                    deleteCount++;
                }
            } catch (JSONException e) {
                NccrLog.logError("GetBreadCrumbs JSON 데이터 변환에 실패하였습니다.");
                e.printStackTrace();
            }
            catch (Exception e) {
                NccrLog.logError("GetBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
                e.printStackTrace();
            }
        }

        if (deleteCount > 1) {
            skipCount = breadCrumbQueue.size() - currentEachCount + 1;
        }

        // Copies the entries that follow the first skipCount entries; with skipCount 0 this is a
        // full copy in the original order.
        int count = 0;
        for (Object obj : breadCrumbQueue) {
            if (count++ < skipCount) {
                continue;
            }
            data.offer(obj);
        }

        NccrLog.logInfo("GetBreadCrumbs : " + data.toString());
        return data;
    }

    /*
    * Queue의 모든 데이터를 삭제한다.
    * */
    public void clear()
    {
        // Saving after clearing writes "[]", so a later load yields an empty queue instead of the
        // old entries.
        breadCrumbQueue.clear();

        saveBreadCrumbs();
    }

    public boolean leaveUserBreadCrumb(String message) {
        // Passing a null timestamp makes leaveBreadCrumb stamp the record with the current time.
        return leaveBreadCrumb(message, BREADCRUMB_TYPE.USER_DEFINED, null);
    }

    public boolean leaveBreadCrumb(String message, BREADCRUMB_TYPE type, String timestamp) {

        boolean result = false;
        // A null message is refused: nothing is queued or saved and false is returned.
        if (message == null) {
            return result;
        }

        if (timestamp == null) {
            timestamp = TimeUtil.currentTimestamp();
        }

        NccrLog.logInfo("LeaveBreadCrumb - " + message.length() + "자 : " + message);

        // Create a new JSONObject which stores input parameters
        JSONObject jsonInput = new JSONObject();

        try {
            // Keeps whole words while the running length plus the next word stays within 140. A
            // first word longer than 140 characters is cut to its first 140; otherwise messageSize
            // tracks the built text, so the substring call keeps all of it.
            String[] words = message.split(" ");

            String shortenMessage = words[0];
            int messageSize = shortenMessage!= null ? shortenMessage.length() : 0;

            if (messageSize < 140){
                for (int i = 1; i < words.length; i++){
                    String word = words[i];
                    if (messageSize + word.length() > 140){
                        break;
                    }
                    shortenMessage+=" "+word;
                    messageSize+=word.length() + 1;//plus 1 because of space
                }
            } else {
                messageSize = 140;
            }
            shortenMessage = shortenMessage.substring(0, messageSize);

            // Drop the oldest entry when the queue is full
            while (!breadCrumbQueue.isEmpty() && breadCrumbQueue.size() >= maxCount ) {
                // Drops the oldest entries so the size stays at maxCount.
                breadCrumbQueue.poll();
            }

            // Set the parameters
            jsonInput.put("type", type.getCode());
            // The stored message is the shortened text; the full message only reaches the log
            // above.
            jsonInput.put("breadcrumb", shortenMessage);
            jsonInput.put("time", timestamp);
        } catch (NullPointerException e) {
            NccrLog.logError("LeaveBreadCrumb 문자열 자르기에 실패하였습니다.");
            e.printStackTrace();
        } catch (JSONException e) {
            NccrLog.logError("LeaveBreadCrumb JSON 데이터 입력에 실패하였습니다.");
            e.printStackTrace();
        }
        catch (Exception e) {
            NccrLog.logError("LeaveBreadCrumb : 처리하지 않은 예외가 발생하였습니다");
            e.printStackTrace();
        }

        // The record is queued even when an exception stopped it from being filled.
        // LinkedList.offer returns true, so the queue is then saved.
        result = breadCrumbQueue.offer(jsonInput);
        if (result) {
            saveBreadCrumbs();
        }else {
            NccrLog.logError("LeaveBreadCrumb : breadCrumbsQue.offer failed !!!");
        }

        return result;
    }

    public void saveBreadCrumbs() {
        // The "nccr" preferences file is separate from the "nccrPref" file that CrashReporter
        // reads the VM type from.
        SharedPreferences prefs = CrashReporter.getContext().getSharedPreferences("nccr", Context.MODE_PRIVATE);

        // The queue's toString of JSONObjects forms a JSON array, which is the format
        // loadBreadCrumbs parses.
        prefs.edit().putString("breadCrumbs", breadCrumbQueue.toString()).apply();
        prefs.edit().commit();
    }

    public void loadBreadCrumbs() {
        SharedPreferences prefs = CrashReporter.getContext().getSharedPreferences("nccr", Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        // Load BreadCrumbs
        String storedString = prefs.getString("breadCrumbs", null);
        // If nothing has been saved yet, the current queue is left unchanged.
        if (storedString == null) {
            return;
        }

        NccrLog.logInfo("LoadBreadCrumbs storedString : " + storedString);
        try {
            JSONArray json = new JSONArray(storedString);
            NccrLog.logInfo(json.toString());
            // The clear comes after a successful parse, so stored text that fails to parse leaves
            // the current queue intact.
            breadCrumbQueue.clear();
            for (int index = 0; index < json.length(); index++) {
                breadCrumbQueue.offer(json.get(index));
            }
            NccrLog.logInfo("LoadBreadCrumbs : " + breadCrumbQueue.toString());
        } catch (JSONException e) {
            NccrLog.logError("LoadBreadCrumbs JSON 데이터 로딩에 실패하였습니다.");
            e.printStackTrace();
        }
        catch (Exception e) {
            NccrLog.logError("LoadBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
            e.printStackTrace();
        }
    }
}
