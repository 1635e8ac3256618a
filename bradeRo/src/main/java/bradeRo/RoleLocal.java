/*
 * Gives local clients read access and flag-level write access to a role loaded from the roles
 * table. The getters return fields that ejbLoad read. The setters change only those fields in
 * memory. The container's ejbStore call then writes all 25 flags for the role's id as 1 or 0, and
 * it throws NoSuchEntityException if no row matched.
 */
package bradeRo;

import javax.ejb.EJBLocalObject;

public interface RoleLocal extends EJBLocalObject {

    /**
     * Boxes roleId into a new Long; id and name have no setters here.
     */
    Long getId();

    String getName();

    /**
     * A flag is true only if its column held exactly 1 at load, so 0, 2 or any other value reads
     * as false.
     */
    boolean isCanBrowse();

    boolean isCanCommentOthersTask();

    boolean isCanCommentOwnTask();

    boolean isCanCreateTask();

    boolean isCanCreateUser();

    boolean isCanDeleteOthersComments();

    boolean isCanDeleteOthersTask();

    boolean isCanDeleteOwnComments();

    boolean isCanDeleteOwnTask();

    boolean isCanDeleteUser();

    boolean isCanExportAll();

    boolean isCanImportAll();

    boolean isCanModifyOthersComments();

    boolean isCanModifyOthersProfile();

    boolean isCanModifyOthersTask();

    boolean isCanModifyOwnComments();

    boolean isCanModifyOwnProfile();

    boolean isCanModifyOwnTask();

    boolean isCanViewOthersProfile();

    boolean isCanViewOthersTask();

    boolean isCanViewOwnProfile();

    boolean isCanViewOwnTask();

    boolean isCanViewTaskList();

    boolean isCanViewUserList();

    boolean isCanModifyPerms();

    /**
     * Saving rewrites every flag column, not only the one just set.
     */
    void setCanBrowse(boolean to);

    void setCanCommentOthersTask(boolean to);

    void setCanCommentOwnTask(boolean to);

    void setCanCreateTask(boolean to);

    void setCanCreateUser(boolean to);

    void setCanDeleteOthersComments(boolean to);

    void setCanDeleteOthersTask(boolean to);

    void setCanDeleteOwnComments(boolean to);

    void setCanDeleteOwnTask(boolean to);

    void setCanDeleteUser(boolean to);

    void setCanExportAll(boolean to);

    void setCanImportAll(boolean to);

    void setCanModifyOthersComments(boolean to);

    void setCanModifyOthersProfile(boolean to);

    void setCanModifyOthersTask(boolean to);

    void setCanModifyOwnComments(boolean to);

    void setCanModifyOwnProfile(boolean to);

    void setCanModifyOwnTask(boolean to);

    void setCanModifyPerms(boolean to);

    void setCanViewOthersProfile(boolean to);

    void setCanViewOthersTask(boolean to);

    void setCanViewOwnProfile(boolean to);

    void setCanViewOwnTask(boolean to);

    void setCanViewTaskList(boolean to);

    void setCanViewUserList(boolean to);
}
