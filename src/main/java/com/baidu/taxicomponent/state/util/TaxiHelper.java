/*
 * Static helpers for reading and writing the state snapshot file in the app's files directory, MD5
 * hex hashing, recording control log actions, and dispatching component requests that open the map
 * frame page or a promotion web page. Because it extends ToastUtils, the toast helpers are
 * reachable through this class too.
 */
package com.baidu.taxicomponent.state.util;

import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.statistics.ControlLogStatistics;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TaxiHelper extends ToastUtils {

    public static void writeStateFile(String stateJsonData) {
        FileUtils.writeFile(stateFilePath(), stateJsonData);
    }

    public static String readStateFile() {
        return FileUtils.readFile(stateFilePath());
    }

    /**
     * Must match TaxiStateManager.stateFilePath, which checks whether this same file exists.
     */
    private static String stateFilePath() {
        return new File(APP_CONTEXT.getFilesDir(), "taxi_state").getAbsolutePath();
    }

    /**
     * Hashes the bytes of str in the platform default charset, and a 16-byte digest becomes 32
     * lowercase hex characters. If MD5 is unavailable, the input comes back unchanged.
     */
    public static String md5Hex(String str) {
        try {
            MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());

            String md5String = bytesToHex(digest);
            return md5String;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Splits each byte into its high and low nibble; for example, 0xAB (-85 as a Java byte)
     * becomes 'a' then 'b'. The 0xf0 mask clears the sign-extended bits before the shift, so the
     * index stays between 0 and 15.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0xf]);
        }

        return sb.toString();
    }

    public static boolean addControlLog(String logAction) {
        return ControlLogStatistics.getInstance().addLog(logAction);
    }

    public static void openMapFramePage() {
        // Sends "DISPATCH" to the "mainmap" component, and the target parameter picks the page. A
        // ComException is only printed, so the caller gets no failure signal.
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComParams comParams = new ComBaseParams();
        comParams.setTargetParameter("map_frame_page");
        comRequest.setParams(comParams);
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e) {
            e.printStackTrace();
        }
    }

    public static void openPromotePage(String url) {
        ComRequest comRequest = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComParams comParams = new ComBaseParams();
        comParams.setTargetParameter("promote_web_page");
        // The url travels as the base parameter "url" and is passed on without checks.
        comParams.putBaseParameter("url", url);
        comRequest.setParams(comParams);
        try {
            ComponentManager.getComponentManager().dispatch(comRequest);
        } catch (ComException e) {
            e.printStackTrace();
        }
    }
}
