package coldfusion.orm.search.core;

/**
 * An indexable to-one relation: the related entity's fields are indexed under this field's index
 * name as prefix.
 */
public class IndexableRelationField extends IndexableField {
}
