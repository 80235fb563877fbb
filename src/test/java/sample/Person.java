/*
 * A plain bean holding id, name and age that the mappers read and write, either through setters or
 * through the three-argument constructor.
 */
package sample;

public class Person {
    private Long id;
    private String name;
    private Integer age;

    public Person() {
    }

    public Person(Long id, String name, Integer age) {
        this.id = id;
        this.name = name;
        this.age = age;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    @Override
    public String toString() {
        // Tests compare this text exactly, for example Person(6, Eve, 25); a null field prints as
        // null.
        return "Person(" + id + ", " + name + ", " + age + ")";
    }
}
