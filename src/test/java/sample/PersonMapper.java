/*
 * Declares nothing itself; every method comes from SmartCrudMapper over Person with Long ids.
 */
package sample;

import com.github.welrobex.mybatis.SmartCrudMapper;

public interface PersonMapper extends SmartCrudMapper<Person, Long> {
}
