package bradeRo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;

import main.Utils;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Энтити-бин роли. Хранит данные, касающиеся возможностей, при различных ролях. 
 */
public class Role implements EntityBean {

    /**
     * Set in setEntityContext and cleared in unsetEntityContext. ejbLoad reads the primary key
     * from it, so it must be non-null there.
     */
    private EntityContext context;

    /**
     * roleId and roleName have no setters here or in RoleLocal. They change only in ejbLoad, and
     * ejbStore never writes them back.
     */
    private long roleId;
    private String roleName;
    /**
     * Each of the 25 flags below has a roles column whose name is the field name in snake case,
     * holding 1 or 0. Adding a flag means changing the field, both SQL statements, the bind calls,
     * the loader and RoleLocal.
     */
    private boolean canBrowse;
    private boolean canViewTaskList;
    private boolean canViewOwnTask;
    private boolean canViewOthersTask;
    private boolean canModifyOwnTask;
    private boolean canModifyOthersTask;
    private boolean canCreateTask;
    private boolean canDeleteOwnTask;
    private boolean canDeleteOthersTask;
    private boolean canExportAll;
    private boolean canImportAll;
    private boolean canCommentOwnTask;
    private boolean canCommentOthersTask;
    private boolean canModifyOwnComments;
    private boolean canModifyOthersComments;
    private boolean canDeleteOwnComments;
    private boolean canDeleteOthersComments;
    private boolean canViewUserList;
    private boolean canViewOwnProfile;
    private boolean canViewOthersProfile;
    private boolean canModifyOwnProfile;
    private boolean canModifyOthersProfile;
    private boolean canCreateUser;
    private boolean canDeleteUser;
    private boolean canModifyPerms;

    public Role() {
    }

/**
 * Устанавливает, может ли пользователь открывать доску.
 * @param to может
 */
    public void setCanBrowse(boolean to) {
        // Setters change only this instance. The value reaches the roles row when the container
        // next calls ejbStore.
        canBrowse = to;
    }

/**
 * Устанавливает, может ли пользователь добавлять комментарии к чужим задачам.
 * @param to может
 */
    public void setCanCommentOthersTask(boolean to) {
        canCommentOthersTask = to;
    }

/**
 * Устанавливает, может ли пользователь добавлять комментарии к своим задачам.
 * @param to может
 */
    public void setCanCommentOwnTask(boolean to) {
        canCommentOwnTask = to;
    }

/**
 * Устанавливает, может пользователь создавать задачи.
 * @param to может
 */
    public void setCanCreateTask(boolean to) {
        canCreateTask = to;
    }

/**
 * Устанавливает, может ли пользователь создавать новых пользователей.
 * @param to может
 */
    public void setCanCreateUser(boolean to) {
        canCreateUser = to;
    }

/**
 * Устанавливает, может пользователь удалять чужие комментарии.
 * @param to может
 */
    public void setCanDeleteOthersComments(boolean to) {
        canDeleteOthersComments = to;
    }

/**
 * Устанавливает, может пользователь удалять чужие задачи.
 * @param to может
 */
    public void setCanDeleteOthersTask(boolean to) {
        canDeleteOthersTask = to;
    }

/**
 * Устанавливает, может пользователь удалять свои комментарии.
 * @param to может
 */
    public void setCanDeleteOwnComments(boolean to) {
        canDeleteOwnComments = to;
    }

/**
 * Устанавливает, может пользователь удалять свои задачи.
 * @param to может
 */
    public void setCanDeleteOwnTask(boolean to) {
        canDeleteOwnTask = to;
    }

/**
 * Устанавливает, может пользователь удалять других пользователей.
 * @param to может
 */
    public void setCanDeleteUser(boolean to) {
        canDeleteUser = to;
    }

/**
 * Устанавливает, может пользователь экспортировать всё.
 * @param to может
 */
    public void setCanExportAll(boolean to) {
        canExportAll = to;
    }

/**
 * Устанавливает, может пользователь импортировать всё.
 * @param to может
 */
    public void setCanImportAll(boolean to) {
        canImportAll = to;
    }

/**
 * Устанавливает, может пользователь изменять чужие комментарии.
 * @param to может
 */
    public void setCanModifyOthersComments(boolean to) {
        canModifyOthersComments = to;
    }

/**
 * Устанавливает, может пользователь изменять чужой профиль.
 * @param to может
 */
    public void setCanModifyOthersProfile(boolean to) {
        canModifyOthersProfile = to;
    }

/**
 * Устанавливает, может пользователь изменять чужие задачи.
 * @param to может
 */
    public void setCanModifyOthersTask(boolean to) {
        canModifyOthersTask = to;
    }

/**
 * Устанавливает, может пользователь изменять свои комментарии.
 * @param to может
 */
    public void setCanModifyOwnComments(boolean to) {
        canModifyOwnComments = to;
    }

/**
 * Устанавливает, может пользователь изменять свой профиль.
 * @param to может
 */
    public void setCanModifyOwnProfile(boolean to) {
        canModifyOwnProfile = to;
    }

/**
 * Устанавливает, может пользователь изменять свои задачи.
 * @param to может
 */
    public void setCanModifyOwnTask(boolean to) {
        canModifyOwnTask = to;
    }

/**
 * Устанавливает, может пользователь изменять права.
 * @param to может
 */
    public void setCanModifyPerms(boolean to) {
        canModifyPerms = to;
    }

/**
 * Устанавливает, может пользователь просматривать чужие профили.
 * @param to может
 */
    public void setCanViewOthersProfile(boolean to) {
        canViewOthersProfile = to;
    }

/**
 * Устанавливает, может пользователь просматривать чужие задачи.
 * @param to может
 */
    public void setCanViewOthersTask(boolean to) {
        canViewOthersTask = to;
    }

/**
 * Устанавливает, может пользователь просматривать свой профиль.
 * @param to может
 */
    public void setCanViewOwnProfile(boolean to) {
        canViewOwnProfile = to;
    }

/**
 * Устанавливает, может пользователь просматривать свои задачи.
 * @param to может
 */
    public void setCanViewOwnTask(boolean to) {
        canViewOwnTask = to;
    }

/**
 * Устанавливает, может пользователь просматривать список задач.
 * @param to может
 */
    public void setCanViewTaskList(boolean to) {
        canViewTaskList = to;
    }

/**
 * Устанавливает, может пользователь просматривать пользователей, отображаемых на доске.
 * @param to может
 */
    public void setCanViewUserList(boolean to) {
        canViewUserList = to;
    }

    @Override
    public void setEntityContext(EntityContext aContext) {
        context = aContext;
    }

    @Override
    public void ejbActivate() {
    }

    @Override
    public void ejbPassivate() {
    }

    @Override
    public void ejbRemove() {
    }

    @Override
    public void unsetEntityContext() {
        context = null;
    }

/**
 * Сохраняет права роли в таблицу roles (флаги записываются как 1/0).
 */
    @Override
    public void ejbStore() {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();

            // Parameters are bound by name, so the order of this SET list need not match the
            // setIntAtName calls below. Each name used here needs a matching call. The name and
            // role_id columns are left untouched.
            statement = (OraclePreparedStatement) conn.prepareStatement("UPDATE roles SET can_browse=:cb,"
                    + " can_view_task_list=:cvtl,"
                    + " can_view_own_task=:cvwt,"
                    + " can_view_others_task=:cvtt,"
                    + " can_modify_own_task=:cmwt,"
                    + " can_modify_others_task=:cmtt,"
                    + " can_create_task=:cct,"
                    + " can_delete_own_task=:cdwt,"
                    + " can_delete_others_task=:cdtt,"
                    + " can_export_all=:cea,"
                    + " can_import_all=:cia,"
                    + " can_comment_own_task=:ccwt,"
                    + " can_comment_others_task=:cctt,"
                    + " can_delete_own_comments=:cdwc,"
                    + " can_modify_own_comments=:cmwc,"
                    + " can_modify_others_comments=:cmtc,"
                    + " can_delete_others_comments=:cdtc,"
                    + " can_view_user_list=:cvul,"
                    + " can_view_own_profile=:cvwp,"
                    + " can_view_others_profile=:cvtp,"
                    + " can_modify_own_profile=:cmwp,"
                    + " can_modify_others_profile=:cmtp,"
                    + " can_create_user=:ccu,"
                    + " can_delete_user=:cdu,"
                    + " can_modify_perms=:cmp"
                    + " WHERE role_id=:roleid");
            // roleId comes from the last ejbLoad and selects the single row to update.
            statement.setLongAtName("roleid", roleId);
            // true becomes 1 and false becomes 0. ejbLoad maps only 1 back to true, so this
            // encoding must stay in step with it.
            statement.setIntAtName("cb", canBrowse ? 1 : 0);
            statement.setIntAtName("cvtl", canViewTaskList ? 1 : 0);
            statement.setIntAtName("cvwt", canViewOwnTask ? 1 : 0);
            statement.setIntAtName("cvtt", canViewOthersTask ? 1 : 0);
            statement.setIntAtName("cmwt", canModifyOwnTask ? 1 : 0);
            statement.setIntAtName("cmtt", canModifyOthersTask ? 1 : 0);
            statement.setIntAtName("cct", canCreateTask ? 1 : 0);
            statement.setIntAtName("cdwt", canDeleteOwnTask ? 1 : 0);
            statement.setIntAtName("cdtt", canDeleteOthersTask ? 1 : 0);
            statement.setIntAtName("cea", canExportAll ? 1 : 0);
            statement.setIntAtName("cia", canImportAll ? 1 : 0);
            statement.setIntAtName("ccwt", canCommentOwnTask ? 1 : 0);
            statement.setIntAtName("cctt", canCommentOthersTask ? 1 : 0);
            statement.setIntAtName("cdwc", canDeleteOwnComments ? 1 : 0);
            statement.setIntAtName("cmwc", canModifyOwnComments ? 1 : 0);
            statement.setIntAtName("cmtc", canModifyOthersComments ? 1 : 0);
            statement.setIntAtName("cdtc", canDeleteOthersComments ? 1 : 0);
            statement.setIntAtName("cvul", canViewUserList ? 1 : 0);
            statement.setIntAtName("cvwp", canViewOwnProfile ? 1 : 0);
            statement.setIntAtName("cvtp", canViewOthersProfile ? 1 : 0);
            statement.setIntAtName("cmwp", canModifyOwnProfile ? 1 : 0);
            statement.setIntAtName("cmtp", canModifyOthersProfile ? 1 : 0);
            statement.setIntAtName("ccu", canCreateUser ? 1 : 0);
            statement.setIntAtName("cdu", canDeleteUser ? 1 : 0);
            statement.setIntAtName("cmp", canModifyPerms ? 1 : 0);

            // Zero updated rows means the role was deleted after it was loaded.
            // NoSuchEntityException is unchecked, so it bypasses the SQLException catch, and the
            // finally still releases the connection.
            if (statement.executeUpdate() < 1) {
                throw new NoSuchEntityException("...");
            }
            statement.close();
        } catch (SQLException e) {
            // Only the text of the SQLException goes into the EJBException. Unlike ejbLoad, the
            // exception is not attached as the cause.
            throw new EJBException("Ошибка UPDATE: " + e.toString());
        } finally {
            Utils.closeConnection(conn);
        }
    }

/**
 * Загружает роль и её права из таблицы roles по первичному ключу.
 */
    @Override
    public void ejbLoad() {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();
            // The primary key must be a Long; any other key type fails this cast with
            // ClassCastException.
            Long key = (Long) context.getPrimaryKey();
            // Columns are read by name below, so their order in this list may differ from the
            // order of the assignments.
            String sql = "SELECT role_id, name, can_browse, can_view_task_list, can_view_own_task, can_view_others_task, can_modify_own_task, can_modify_others_task, can_create_task, can_delete_own_task, can_delete_others_task, can_export_all, can_import_all, can_comment_own_task, can_comment_others_task, can_delete_own_comments, can_modify_own_comments, can_modify_others_comments, can_delete_others_comments, can_view_user_list, can_view_own_profile, can_view_others_profile, can_modify_own_profile, can_modify_others_profile, can_create_user, can_delete_user, can_modify_perms FROM roles WHERE role_id=:roleid";
            statement = (OraclePreparedStatement) conn.prepareStatement(sql);
            // Converting through toString and back keeps the same long value; a null key throws
            // NullPointerException here.
            statement.setLongAtName("roleid", Long.parseLong(key.toString()));

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                roleId = rs.getLong("role_id");
                roleName = rs.getString("name");
                // Only the value 1 grants a permission. 0, any other number, or NULL leave it off,
                // because getInt returns 0 for SQL NULL.
                canBrowse = rs.getInt("can_browse") == 1;
                canViewTaskList = rs.getInt("can_view_task_list") == 1;
                canViewOwnTask = rs.getInt("can_view_own_task") == 1;
                canViewOthersTask = rs.getInt("can_view_others_task") == 1;
                canModifyOwnTask = rs.getInt("can_modify_own_task") == 1;
                canModifyOthersTask = rs.getInt("can_modify_others_task") == 1;
                canCreateTask = rs.getInt("can_create_task") == 1;
                canDeleteOwnTask = rs.getInt("can_delete_own_task") == 1;
                canDeleteOthersTask = rs.getInt("can_delete_others_task") == 1;
                canExportAll = rs.getInt("can_export_all") == 1;
                canImportAll = rs.getInt("can_import_all") == 1;
                canCommentOwnTask = rs.getInt("can_comment_own_task") == 1;
                canCommentOthersTask = rs.getInt("can_comment_others_task") == 1;
                canModifyOwnComments = rs.getInt("can_modify_own_comments") == 1;
                canModifyOthersComments = rs.getInt("can_modify_others_comments") == 1;
                canDeleteOwnComments = rs.getInt("can_delete_own_comments") == 1;
                canDeleteOthersComments = rs.getInt("can_delete_others_comments") == 1;
                canViewUserList = rs.getInt("can_view_user_list") == 1;
                canViewOwnProfile = rs.getInt("can_view_own_profile") == 1;
                canViewOthersProfile = rs.getInt("can_view_others_profile") == 1;
                canModifyOwnProfile = rs.getInt("can_modify_own_profile") == 1;
                canModifyOthersProfile = rs.getInt("can_modify_others_profile") == 1;
                canCreateUser = rs.getInt("can_create_user") == 1;
                canDeleteUser = rs.getInt("can_delete_user") == 1;
                canModifyPerms = rs.getInt("can_modify_perms") == 1;

            } else {
                // No row means the role was deleted. NoSuchEntityException is unchecked, so it
                // passes the SQLException catch and reaches the container.
                throw new NoSuchEntityException();
            }

            statement.close();
        } catch (SQLException e) {
            throw new EJBException(e);
        } finally {
            // Runs on every path, also when getConnection failed and conn is still null.
            Utils.closeConnection(conn);
        }
    }

/**
 * Поле, указывающее на то, может ли пользователь открывать доску.
 */
    public boolean isCanBrowse() {
        return canBrowse;
    }

/**
 * Поле, указывающее на то, может ли пользователь добавлять комментарии к чужим задачам.
 */
    public boolean isCanCommentOthersTask() {
        return canCommentOthersTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь добавлять комментарии к своим задачам.
 */
    public boolean isCanCommentOwnTask() {
        return canCommentOwnTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь создавать задачи.
 */
    public boolean isCanCreateTask() {
        return canCreateTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь создавать новых пользователей.
 */
    public boolean isCanCreateUser() {
        return canCreateUser;
    }

/**
 * Поле, указывающее на то, может ли пользователь удалять чужие комментарии.
 */
    public boolean isCanDeleteOthersComments() {
        return canDeleteOthersComments;
    }

/**
 * Поле, указывающее на то, может ли пользователь удалять чужие задачи.
 */
    public boolean isCanDeleteOthersTask() {
        return canDeleteOthersTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь удалять свои комментарии.
 */
    public boolean isCanDeleteOwnComments() {
        return canDeleteOwnComments;
    }

/**
 * Поле, указывающее на то, может ли пользователь удалять свои задачи.
 */
    public boolean isCanDeleteOwnTask() {
        return canDeleteOwnTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь удалять других пользователей.
 */
    public boolean isCanDeleteUser() {
        return canDeleteUser;
    }

/**
 * Поле, указывающее на то, может ли пользователь экспортировать всё.
 */
    public boolean isCanExportAll() {
        return canExportAll;
    }

/**
 * Поле, указывающее на то, может ли пользователь импортировать всё.
 */
    public boolean isCanImportAll() {
        return canImportAll;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять чужие комментарии.
 */
    public boolean isCanModifyOthersComments() {
        return canModifyOthersComments;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять чужие профили.
 */
    public boolean isCanModifyOthersProfile() {
        return canModifyOthersProfile;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять чужие задачи.
 */
    public boolean isCanModifyOthersTask() {
        return canModifyOthersTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять свои комментарии.
 */
    public boolean isCanModifyOwnComments() {
        return canModifyOwnComments;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять свой профиль.
 */
    public boolean isCanModifyOwnProfile() {
        return canModifyOwnProfile;
    }

/**
 * Поле, указывающее на то, может ли пользователь изменять свои задачи.
 */
    public boolean isCanModifyOwnTask() {
        return canModifyOwnTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать чужие профили.
 */
    public boolean isCanViewOthersProfile() {
        return canViewOthersProfile;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать чужие задачи.
 */
    public boolean isCanViewOthersTask() {
        return canViewOthersTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать свой профиль.
 */
    public boolean isCanViewOwnProfile() {
        return canViewOwnProfile;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать свои задачи.
 */
    public boolean isCanViewOwnTask() {
        return canViewOwnTask;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать список задач.
 */
    public boolean isCanViewTaskList() {
        return canViewTaskList;
    }

/**
 * Поле, указывающее на то, может ли пользователь просматривать пользователей, отображаемых на доске.
 */
    public boolean isCanViewUserList() {
        return canViewUserList;
    }

/**
 * Поле, указывающее, может ли пользователь изменять права.
 */
    public boolean isCanModifyPerms() {
        return canModifyPerms;
    }

/**
 * Возвращает id роли.
 * @return id
 */
    public Long getId() {
        // Each call returns a new Long, so two results must be compared with equals, not ==.
        return new Long(roleId);
    }

/**
 * Возвращает имя роли.
 * @return имя
 */
    public String getName() {
        return roleName;
    }

/**
 * @param aKey первичный ключ
 * @return первичный ключ, если роль существует
 * @throws javax.ejb.FinderException
 * @throws javax.ejb.EJBException
 */
    public Long ejbFindByPrimaryKey(Long aKey) throws FinderException, EJBException {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT role_id FROM roles WHERE role_id = :roleid");
            statement.setLongAtName("roleid", Long.parseLong(aKey.toString()));
            ResultSet rs = statement.executeQuery();

            if (!rs.next()) {
                // ObjectNotFoundException is a FinderException, so it reaches the caller of
                // findByPrimaryKey as a checked exception.
                throw new ObjectNotFoundException();
            }

            statement.close();
        } catch (SQLException ex) {
            throw new EJBException(ex);
        } finally {
            Utils.closeConnection(conn);
        }

        // The key is returned unchanged; the query only proves that the row exists.
        return aKey;
    }


/**
 * Finder для получения всех ролей.
 * @return коллекция первичных ключей
 * @throws javax.ejb.FinderException
 * @throws javax.ejb.EJBException
 */
    public Collection ejbFindAll() throws FinderException, EJBException {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();

            // There is no ORDER BY, so key order follows the database. An empty table gives an
            // empty collection, not an exception.
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT role_id FROM roles");
            ResultSet rs = statement.executeQuery();

            Vector keys = new Vector();

            while (rs.next()) {
                // Keys are boxed as Long to match the key type taken by ejbFindByPrimaryKey.
                Long key = new Long(rs.getLong("role_id"));
                keys.addElement(key);
            }
            statement.close();
            return keys;

        } catch (SQLException ex) {
            throw new EJBException(ex);
        } finally {
            Utils.closeConnection(conn);
        }

    }
}
