package unique.packagename.contacts.model;

/**
 * Which contacts a picker lists.
 */
public enum ContactsFilter {
    ALL
}
