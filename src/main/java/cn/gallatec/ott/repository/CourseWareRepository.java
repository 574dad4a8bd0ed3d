/*
 * CourseWare persistence with only the operations inherited from BasicRepository and no queries of
 * its own.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.CourseWare;

public interface CourseWareRepository extends BasicRepository<CourseWare> {
}
