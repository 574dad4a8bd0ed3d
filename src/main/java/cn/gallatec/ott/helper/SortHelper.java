/*
 * Turns an ordered map of field names to directions into a Spring Data Sort, using the map's
 * insertion order as sort priority.
 */
package cn.gallatec.ott.helper;

import cn.gallatec.ott.enums.BaseOrderEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;

public class SortHelper {

    /**
     * 按字段顺序转换为 Sort
     */
    public static Sort sortMap2Sort(LinkedHashMap<String, BaseOrderEnum> sortMap) {
        // Any value other than DESC, null included, sorts ascending. Example: {gmtCreated: DESC,
        // sort: null} gives gmtCreated desc, then sort asc.
        List<Sort.Order> orders = sortMap.entrySet().stream()
                .map(e -> BaseOrderEnum.DESC == e.getValue() ? Sort.Order.desc(e.getKey()) : Sort.Order.asc(e.getKey()))
                .collect(Collectors.toList());
        return Sort.by(orders);
    }
}
