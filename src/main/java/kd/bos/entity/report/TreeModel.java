/*
 * Holds a list of tree nodes as a plain container: both constructors and the setter store the
 * given list as is, and getNodes returns it, or null if it was never set.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 树结构
 */
@SdkPublic
public class TreeModel{
	
	private List<TreeNode> nodes;

	/**
	 * 构造函数
	 */
	@SdkInternal
	public TreeModel() {
			
	}
	
	/**
	 * 构造函数
	 * @param nodes 节点
	 */
	@SdkInternal
	public TreeModel(List<TreeNode> nodes) {
		this.nodes = nodes;
	}
	
	
	/**
	 * 获取子节点
	 */
	public List<TreeNode> getNodes() {
		return nodes;
	}
	
	/**
	 * 设置子节点
	 */
	@SdkInternal
	public void setNodes(List<TreeNode> nodes) {
		this.nodes = nodes;
	}
	
}
