/*
 * Course persistence with only the operations inherited from BasicRepository and no queries of its
 * own.
 */
package cn.gallatec.ott.repository;

import cn.gallatec.ott.data.BasicRepository;
import cn.gallatec.ott.entity.Course;

public interface CourseRepository extends BasicRepository<Course> {
}
