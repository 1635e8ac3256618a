/*
 * Decides whether a user may view, edit or delete profiles, comments and tasks by choosing between
 * a role's flag for the user's own items and its flag for others' items. Each public check
 * compares the current user with the item's owner, and a null user always gets the flag for
 * others' items. When commenting on or viewing a task, being one of the task's executors also
 * counts as owning it; itsHisTask checks this through a JNDI lookup of the Executor home.
 */
package main;

import bradeRo.ExecutorLocalHome;
import bradeRo.RoleLocal;
import bradeRo.UserLocal;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class PermUtils {
	
	/**
	 * The role is dereferenced on every path, so it must not be null. For example, user 5 asking
	 * for profile 5 gets isCanViewOwnProfile, and any other profile id gets
	 * isCanViewOthersProfile.
	 */
	public static boolean canViewProfile(UserLocal user, RoleLocal role, long profileId) {
		boolean canViewProfile = false;
		if (user == null) { canViewProfile = role.isCanViewOthersProfile(); }
		else if (user.getId() == profileId) {
			canViewProfile = role.isCanViewOwnProfile();
		} else {
			canViewProfile = role.isCanViewOthersProfile();
		}
		return canViewProfile;		
	}
	
	public static boolean canDeleteComment(UserLocal user, RoleLocal role, long authorId) {
		boolean canDeleteComment = false;
		if (user == null) { canDeleteComment = role.isCanDeleteOthersComments(); }
		else if (user.getId() == authorId) {
			canDeleteComment = role.isCanDeleteOwnComments();
		} else {
			canDeleteComment = role.isCanDeleteOthersComments();
		}
		return canDeleteComment;
	}
	
	/**
	 * An executor also counts as the owner here. For example, user 7 executing task 12 created by
	 * user 3 gets isCanCommentOwnTask.
	 */
	public static boolean canAddComment(UserLocal user, RoleLocal role, long taskId, long taskCreatorId) {
		boolean canAddComment = false;
		if (user == null) { canAddComment = role.isCanCommentOthersTask(); }
		else if (itsHisTask(user,taskId,taskCreatorId)) {
			canAddComment = role.isCanCommentOwnTask();
		} else {
			canAddComment = role.isCanCommentOthersTask();
		}
		return canAddComment;
	}

	/**
	 * Only the creator counts as the owner here, so an executor of someone else's task gets
	 * isCanDeleteOthersTask; taskId takes no part in the result. canEditTask below follows the
	 * same rule.
	 */
	public static boolean canDeleteTask(UserLocal user, RoleLocal role, long taskId, long taskCreatorId) {
		boolean canDeleteTask = false;
		if (user == null) { canDeleteTask = role.isCanDeleteOthersTask(); }
		else if (user.getId() == taskCreatorId) {
			canDeleteTask = role.isCanDeleteOwnTask();
		} else {
			canDeleteTask = role.isCanDeleteOthersTask();
		}
		return canDeleteTask;
	}

	public static boolean canEditTask(UserLocal user, RoleLocal role, long taskId, long taskCreatorId) {
		boolean canEditTask = false;
		if (user == null) { canEditTask = role.isCanModifyOthersTask(); }
		else if (user.getId() == taskCreatorId) {
			canEditTask = role.isCanModifyOwnTask();
		} else {
			canEditTask = role.isCanModifyOthersTask();
		}
		return canEditTask;
	}

	/**
	 * Ownership is decided through itsHisTask, as in canAddComment, so viewing rights for an
	 * executor follow isCanViewOwnTask.
	 */
	public static boolean canViewTask(UserLocal user, RoleLocal role, long taskId, long taskCreatorId) {
		boolean canViewTask = false;
		if (user == null) { canViewTask = role.isCanViewOthersTask(); }
		else if (itsHisTask(user,taskId,taskCreatorId)) {
			canViewTask = role.isCanViewOwnTask();
		} else {
			canViewTask = role.isCanViewOthersTask();
		}
		return canViewTask;
	}

	public static boolean canEditUser(UserLocal user, RoleLocal role, long userId) {
		boolean canEditUser = false;
		if (user == null) { canEditUser = role.isCanModifyOthersProfile(); }
		else if (userId == user.getId()) {
			canEditUser = role.isCanModifyOwnProfile();
		} else {
			canEditUser = role.isCanModifyOthersProfile();
		}
		return canEditUser;
	}
	
	public static boolean canEditComment(UserLocal user, RoleLocal role, long authorId) {
		boolean canEditComment = false;
		if (user == null) { canEditComment = role.isCanModifyOthersComments(); }
		else if (authorId == user.getId()) {
			canEditComment = role.isCanModifyOwnComments();
		} else {
			canEditComment = role.isCanModifyOthersComments();
		}
		return canEditComment;
	}
	
	/**
	 * True when the user created the task or the Executor finder matches the pair of user id and
	 * task id. Each call does a fresh JNDI lookup.
	 */
	private static boolean itsHisTask(UserLocal user, long taskId, long taskCreatorId) {
		ExecutorLocalHome executorHome = null;
		try {
			executorHome = (ExecutorLocalHome)
				new InitialContext().lookup("java:comp/env/ejb/Executor");
		} catch (NamingException ex) {
			ex.printStackTrace();
		}
		// Starts true and is cleared only when the finder throws FinderException or EJBException,
		// so a finder call that returns normally means an executor link exists.
		boolean isExecutor = true; 
		try {
			executorHome.findByUserIdAndTaskId(new Long(user.getId()), new Long(taskId));
		} catch (FinderException ex) {
			isExecutor = false;			
		} catch (EJBException ex) {
			isExecutor = false;
		}
		boolean isCreator = taskCreatorId==user.getId();
		return isExecutor || isCreator;
	}
	
}
