/*
 * Picks the client address from X-Forwarded-For, then X-Real-IP, then the socket peer, treating
 * blank or "unknown" headers as absent.
 */
package cn.gallatec.ott.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class IpUtils {

    /**
     * 请求方 ip: 代理转发头优先, 多级代理取第一个
     */
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (StringUtils.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // For a chain "a, b" this keeps "a"; substringBefore returns the whole string when there
        // is no comma.
        return StringUtils.substringBefore(ip, ",").trim();
    }
}
