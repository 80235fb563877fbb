/*
 * Parses a derived method name such as findDistinctNameByAgeOrCityOrderByName into a subject, a
 * where tree and an ordering. The constructor matches the verb and subject, strips a trailing
 * UsingLimit, and splits the rest at OrderBy. The where text is split at Or into OrGroup nodes,
 * and each group is split at And into CriterionSource nodes. SubjectSource derives the statement
 * kind, the distinct and count flags, an optional First/Top limit and the selected property names.
 * The exact names save and insert are accepted with no criteria; any other unmatched name raises
 * IllegalArgumentException.
 */
package com.github.welrobex.mybatis.builder.spi.internal;

import com.github.welrobex.mybatis.util.Collections2;

import freework.util.StringUtils2;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//主要语句
//<subject> (<where> (<orderBy>)?)?
public class StatementSource {

    /**
     * A keyword counts only when the next character is an uppercase letter or lies outside Basic
     * Latin, so split("AgeOrOrigin", "Or") gives ["Age", "Origin"] and leaves the "Or" inside
     * "Origin" alone.
     */
    private static final String KEYWORD_TEMPLATE = "(%s)(?=(\\p{Lu}|\\P{InBASIC_LATIN}))";

    private static final String QUERY_PATTERN = "find|read|get|query|stream|findAll|findMany|findOne";

    private static final String COUNT_PATTERN = "count|countAll";

    private static final String EXISTS_PATTERN = "update"; // Not used for now

    private static final String UPDATE_PATTERN = "update";

    private static final String DELETE_PATTERN = "delete|remove";

    private static final Pattern PREFIX_TEMPLATE =
            Pattern.compile("^(?:" + QUERY_PATTERN + "|" + COUNT_PATTERN + "|" + UPDATE_PATTERN + "|" + DELETE_PATTERN + ")((\\p{Lu}.*?))??(?:By)?");

    /**
     * The lazy optional subject stops at the first of these: By (which is consumed), the point
     * before an OrderBy keyword, the point before a trailing UsingLimit, or the end of the name.
     */
    private static final String SUBJECT_SUFFIX_PATTERN =
            "(?:(\\p{Lu}.*?)??(?:By|(?=OrderBy(?=\\p{Lu}|\\P{InBASIC_LATIN}))|(?=UsingLimit$)|$))";

    /**
     * For "findAllUsingLimit" this matches "findAll"; for "findByAge" it matches "findBy", leaving
     * "Age" as the criteria.
     */
    private static final Pattern PREFIX_PATTERN =
            Pattern.compile("^(?:" + QUERY_PATTERN + "|" + COUNT_PATTERN + "|" + UPDATE_PATTERN + "|" + DELETE_PATTERN + ")" + SUBJECT_SUFFIX_PATTERN);

    private static final Set<String> INSERT_NAMES = Collections2.newImmutableSet(new String[]{"save", "insert"});

    private final String source;

    private SubjectSource subject;

    private WhereSource where;

    private OrderBySource orderBy;

    public StatementSource(String source) {
        Matcher matcher = PREFIX_PATTERN.matcher(source);
        if (matcher.find()) {
            // The subject text keeps the consumed "By", e.g. "findUsernameBy", which the
            // SubjectSource patterns expect.
            this.subject = new SubjectSource(matcher.group(), source.endsWith("UsingLimit"));
            // For "findAllUsingLimit" this gives substring(7, 17 - 10), which is empty, so there
            // are no criteria.
            String criteriaAndOrderBy = source.substring(matcher.group().length(),
                    source.endsWith("UsingLimit") ? source.length() - "UsingLimit".length() : source.length());
            if (!criteriaAndOrderBy.isEmpty()) {
                String[] segments = split(criteriaAndOrderBy, "OrderBy");
                this.where = new WhereSource(segments[0]);
                // Without a following OrderBy there is one segment, and the ordering is NONE.
                this.orderBy = 1 < segments.length ? new OrderBySource(segments[1]) : OrderBySource.NONE;
            } else {
                this.where = new WhereSource(null);
                this.orderBy = OrderBySource.NONE;
            }
        } else if (INSERT_NAMES.contains(source)) {
            this.subject = new SubjectSource(source, false);
            this.where = new WhereSource(null);
            this.orderBy = OrderBySource.NONE;
        } else {
            throw new IllegalArgumentException(String.format("Illegal statement source: %s", source));
        }
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public boolean isUpdate() {
        return subject.isUpdate();
    }

    public boolean isDelete() {
        return subject.isDelete();
    }

    public boolean isInsert() {
        return subject.isInsert();
    }

    public boolean isDistinct() {
        return subject.isDistinct();
    }

    public boolean isCountProjection() {
        return subject.isCountProjection();
    }

    public boolean isUsingLimit() {
        return subject.isUsingLimit();
    }

    public String[] getSubjectNames() {
        return subject.nodes.toArray(new String[subject.nodes.size()]);
    }

    /**
     * Criteria are flattened across Or groups in parsing order, so a property used in several
     * groups appears once for each use.
     */
    public String[] getCriteriaNames() {
        List<String> names = new ArrayList<>();
        for (OrGroup orGroup : where()) {
            for (CriterionSource criterion : orGroup) {
                names.add(criterion.getProperty());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public Iterable<OrGroup> where() {
        return where;
    }

    public Iterable<Map.Entry<String, String>> orderBy() {
        return orderBy;
    }

    public static class SubjectSource implements Iterable<String> {

        private static final String DISTINCT = "Distinct";

        /**
         * Matches "count", "countAll" and "countXxxBy" subjects, because the suffix may end at the
         * end of the text.
         */
        private static final Pattern COUNT_BY_TEMPLATE = Pattern.compile("^count(All|(?:" + SUBJECT_SUFFIX_PATTERN + "))");

        private static final Pattern UPDATE_BY_TEMPLATE =
                Pattern.compile("^(?:" + UPDATE_PATTERN + ")" + SUBJECT_SUFFIX_PATTERN);

        private static final Pattern DELETE_BY_TEMPLATE =
                Pattern.compile("^(?:" + DELETE_PATTERN + ")" + SUBJECT_SUFFIX_PATTERN);

        private static final String LIMITING_QUERY_PATTERN = "(First|Top)(\\d*)?";

        /**
         * Group 2 is Distinct, group 3 is First or Top, and group 4 is the optional digit run used
         * as the limit.
         */
        private static final Pattern LIMITED_QUERY_TEMPLATE =
                Pattern.compile("^(" + QUERY_PATTERN + ")(" + DISTINCT + ")?" + LIMITING_QUERY_PATTERN + SUBJECT_SUFFIX_PATTERN);

        private static final Pattern SUBJECT_NAMES_PATTERN =
                Pattern.compile("^(?:" + QUERY_PATTERN + "|" + COUNT_PATTERN + "|" + UPDATE_PATTERN + "|" + DELETE_PATTERN + ")(\\p{Lu}.*?)??(?:By|$)");

        private final boolean distinct;
        private final boolean count;
        private final boolean insert;
        private final boolean update;
        private final boolean delete;
        /**
         * The limit is null unless the subject is a First/Top query.
         */
        private final Integer maxResults;
        private final boolean usingLimit;

        private final List<String> nodes = new LinkedList<>();

        SubjectSource(String subject, boolean usingLimit) {
            // True whenever the subject contains "Distinct" anywhere, not only directly after the
            // verb.
            this.distinct = subject == null ? false : subject.contains(DISTINCT);
            this.count = matches(subject, COUNT_BY_TEMPLATE);
            this.insert = INSERT_NAMES.contains(subject);
            this.update = matches(subject, UPDATE_BY_TEMPLATE);
            this.delete = matches(subject, DELETE_BY_TEMPLATE);
            this.usingLimit = usingLimit;
            this.maxResults = returnMaxResultsIfFirstKSubjectOrNull(subject);

            Matcher matcher = SUBJECT_NAMES_PATTERN.matcher(subject);
            if (matcher.find()) {
                // "Distinct", "First" and "TopN" are modifiers, not properties: "findDistinctNameBy"
                // and "findTop10NameBy" select name.
                String props = null != matcher.group(1) ? matcher.group(1).replaceFirst("^(?:" + DISTINCT + ")?(?:" + LIMITING_QUERY_PATTERN + ")?(?=\\p{Lu}|$)", "") : null;
                if (null != props && !props.isEmpty()) {
                    String[] ands = StatementSource.split(props, "And");
                    // A single All, Many or One names the statement's form, so "findAllBy" selects
                    // no properties.
                    if (!isSemantics(ands)) {
                        for (String prop : ands) {
                            // Introspector.decapitalize turns "UserName" into "userName" but
                            // leaves names starting with two capitals, such as "URL", unchanged.
                            nodes.add(Introspector.decapitalize(prop));
                        }
                    }
                }
            }
        }

        /**
         * Null or empty input counts as semantics, and more than one part never does; a single
         * part counts only if it is All, Many or One.
         */
        private boolean isSemantics(String[] propertyNames) {
            if (null != propertyNames && 0 != propertyNames.length) {
                if (1 < propertyNames.length) {
                    return false;
                // Does these maybe represent statement semantics rather than properties?
                } else return "All".equals(propertyNames[0])
                        || "Many".equals(propertyNames[0])
                        || "One".equals(propertyNames[0]);
            }
            return true;
        }

        private Integer returnMaxResultsIfFirstKSubjectOrNull(String subject) {
            if (subject == null) {
                return null;
            }

            Matcher grp = LIMITED_QUERY_TEMPLATE.matcher(subject);
            if (!grp.find()) {
                return null;
            }

            // "findTop10By" yields 10, and "findFirstBy" has an empty digit group, which yields 1;
            // a digit run beyond int range makes Integer.valueOf throw NumberFormatException.
            return StringUtils2.hasText(grp.group(4)) ? Integer.valueOf(grp.group(4)) : 1;
        }

        public boolean isCountProjection() {
            return count;
        }

        public boolean isDistinct() {
            return distinct;
        }

        public boolean isInsert() {
            return insert;
        }

        public boolean isUpdate() {
            return update;
        }

        public boolean isDelete() {
            return delete;
        }

        public Integer getMaxResults() {
            return maxResults;
        }

        public boolean isUsingLimit() {
            return usingLimit;
        }

        /**
         * A null subject never matches, so the flags default to false.
         */
        private final boolean matches(String subject, Pattern pattern) {
            return subject != null && pattern.matcher(subject).find();
        }

        @Override
        public Iterator<String> iterator() {
            return nodes.iterator();
        }
    }

    /**
     * An inner class like OrGroup; it splits the where text at Or, and each part becomes an
     * OrGroup split further at And.
     */
    private class WhereSource extends GroupBase<OrGroup> {

        private WhereSource(String source) {
            super(source, "Or");
        }

        @Override
        protected OrGroup createNode(String part) {
            return new OrGroup(part);
        }
    }

    public class OrGroup extends GroupBase<CriterionSource> {

        private OrGroup(String source) {
            super(source, "And");
        }

        @Override
        protected CriterionSource createNode(String part) {
            return new CriterionSource(part);
        }
    }

    private static abstract class GroupBase<N> implements Iterable<N> {

        private final String source;
        private final List<N> nodes;

        /**
         * createNode runs inside this constructor, before any subclass constructor body, so
         * implementations must not rely on subclass fields.
         */
        protected GroupBase(String source, String split) {
            this.source = source;
            this.nodes = new LinkedList<>();
            // A null or empty source yields no nodes, which is how names without criteria get an
            // empty where.
            String[] parts = null == source || source.isEmpty() ? new String[0]
                    : StatementSource.split(source, split);
            for (String part : parts) {
                nodes.add(createNode(part));
            }
        }

        public String getSource() {
            return source;
        }

        protected abstract N createNode(String part);

        @Override
        public Iterator<N> iterator() {
            return nodes.iterator();
        }
    }

    /**
     * A new Pattern is compiled on each call; Pattern.split drops trailing empty strings but keeps
     * a leading one when the text starts with the keyword.
     */
    protected static String[] split(String text, String keyword) {
        return Pattern.compile(String.format(KEYWORD_TEMPLATE, keyword)).split(text);
    }

    public static void main(String[] args) {
        new StatementSource(
                "findUsernameByAgeUsingLimitX");
        System.out.println();
    }
}
