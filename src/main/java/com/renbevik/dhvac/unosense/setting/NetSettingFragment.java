/*
 * Shows one kind of ethernet setting, TCP/IP, DNS or proxy, chosen by the type argument 0, 1 or 2,
 * and turns the edited fields back into an EthernetConfig. The owner calls setConfig before the
 * view is created; onCreateView then inflates the layout for the type and bindViews fills the
 * views from that config. buildConfig reads the same views back, and checkedListener enables or
 * disables the text fields as each switch changes.
 */
package com.renbevik.dhvac.unosense.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.renbevik.dhvac.unosense.R;
import com.velvotor.delta.unolib.model.EthernetConfig;

public class NetSettingFragment extends Fragment {

    /**
     * Tag the parent uses to find and replace the single shown fragment.
     */
    public static final String TAG = NetSettingFragment.class.getSimpleName();
    /**
     * Must be set through setConfig before onCreateView, because bindViews reads it.
     */
    EthernetConfig config;

    int fragmentType;
    /**
     * Indexed by type, so the order must stay TCP/IP, DNS, proxy to match the type numbers used in
     * bindViews and buildConfig.
     */
    int[] layoutIds = new int[]{
            R.layout.fragment_net_tcp,
            R.layout.fragment_net_dns,
            R.layout.fragment_net_proxy,
    };

    // TCP/IP settings
    Switch dhcpSwitch;
    EditText ipEdit;
    EditText subnetEdit;
    EditText gatewayEdit;

    // DNS settings
    Switch dnsSwitch;
    EditText majorDnsEdit;
    EditText alterDnsEdit;

    // Proxy settings
    Switch proxySwitch;
    EditText proxyIpEdit;
    EditText proxyPortEdit;
    EditText proxyAccountEdit;
    EditText proxyPasswordEdit;

    /**
     * Keeps the type in the argument Bundle, which Android restores when it recreates the
     * fragment, unlike the config field.
     */
    public static NetSettingFragment newInstance(int type) {
        NetSettingFragment netSetting = new NetSettingFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        netSetting.setArguments(args);
        return netSetting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentType = getArguments().getInt("type");
        View view = inflater.inflate(layoutIds[fragmentType], container, false);
        bindViews(fragmentType, view);
        return view;
    }

    /**
     * Binds and fills only the views of the given type; the others stay null, so buildConfig must
     * be called with the same type. The switch listener is attached before setChecked, so a switch
     * turned on from the config runs checkedListener and updates its text fields.
     */
    private void bindViews(int type, View view) {
        switch (type) {
            case 0: // TCP/IP
                dhcpSwitch = (Switch) view.findViewById(R.id.switch_tcp_dhcp);
                dhcpSwitch.setOnCheckedChangeListener(checkedListener);

                ipEdit = (EditText) view.findViewById(R.id.edit_tcp_ip);
                subnetEdit = (EditText) view.findViewById(R.id.edit_tcp_sub);
                gatewayEdit = (EditText) view.findViewById(R.id.edit_tcp_gate);

                dhcpSwitch.setChecked(config.isDhcpEnabled());
                ipEdit.setText(config.getIp());
                subnetEdit.setText(config.getSubnetMask());
                gatewayEdit.setText(config.getGateway());
                break;
            case 1: // DNS
                dnsSwitch = (Switch) view.findViewById(R.id.switch_dns_manual);
                dnsSwitch.setOnCheckedChangeListener(checkedListener);

                majorDnsEdit = (EditText) view.findViewById(R.id.edit_dns_major);
                alterDnsEdit = (EditText) view.findViewById(R.id.edit_dns_alter);

                dnsSwitch.setChecked(config.isManualDns());
                majorDnsEdit.setText(config.getMajorDns());
                alterDnsEdit.setText(config.getAlterDns());
                break;
            case 2: // Proxy
                proxySwitch = (Switch) view.findViewById(R.id.switch_proxy);
                proxySwitch.setOnCheckedChangeListener(checkedListener);

                proxyIpEdit = (EditText) view.findViewById(R.id.edit_proxy_ip);
                proxyPortEdit = (EditText) view.findViewById(R.id.edit_proxy_port);
                proxyAccountEdit = (EditText) view.findViewById(R.id.edit_proxy_account);
                proxyPasswordEdit = (EditText) view.findViewById(R.id.edit_proxy_pw);

                proxySwitch.setChecked(config.isProxyEnabled());
                proxyIpEdit.setText(config.getProxyIp());
                proxyPortEdit.setText(config.getProxyPort());
                proxyAccountEdit.setText(config.getProxyAccount());
                proxyPasswordEdit.setText(config.getProxyPassword());
                break;
            default: break;
        }
    }

    /**
     * Keeps the reference as given; it is read only when the view is created.
     */
    public void setConfig(EthernetConfig conf) {
        config = conf;
    }

    /**
     * Builds a config from the current field text with the constructor overload for the type, and
     * returns null for any other type. For proxy the port goes through Integer.valueOf, so "8080"
     * gives 8080, while empty or non-numeric text throws NumberFormatException.
     */
    public EthernetConfig buildConfig(int type) {
        switch (type) {
            case 0:
                return new EthernetConfig(dhcpSwitch.isChecked(),
                        ipEdit.getText().toString(),
                        subnetEdit.getText().toString(),
                        gatewayEdit.getText().toString());
            case 1:
                return new EthernetConfig(dnsSwitch.isChecked(),
                        majorDnsEdit.getText().toString(),
                        alterDnsEdit.getText().toString());
            case 2:
                return new EthernetConfig(proxySwitch.isChecked(),
                        proxyIpEdit.getText().toString(),
                        Integer.valueOf(proxyPortEdit.getText().toString()),
                        proxyAccountEdit.getText().toString(),
                        proxyPasswordEdit.getText().toString());
            default: break;
        }
        return null;
    }

    /**
     * Shared by all three switches and told apart by view id. DHCP works the other way round:
     * turning it on disables the IP, subnet and gateway fields, while turning manual DNS or proxy
     * on enables their fields.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_dns_manual: // enable/disable dns
                    if (!isChecked) {
                        majorDnsEdit.setEnabled(false);
                        alterDnsEdit.setEnabled(false);
                    }
                    else {
                        majorDnsEdit.setEnabled(true);
                        alterDnsEdit.setEnabled(true);
                    }
                    break;
                case R.id.switch_proxy: // enable/disable proxy
                    if (!isChecked) {
                        proxyIpEdit.setEnabled(false);
                        proxyPortEdit.setEnabled(false);
                        proxyAccountEdit.setEnabled(false);
                        proxyPasswordEdit.setEnabled(false);
                    }
                    else {
                        proxyIpEdit.setEnabled(true);
                        proxyPortEdit.setEnabled(true);
                        proxyAccountEdit.setEnabled(true);
                        proxyPasswordEdit.setEnabled(true);
                    }
                    break;
                case R.id.switch_tcp_dhcp: // dhcp settings
                    if (isChecked) {
                        ipEdit.setEnabled(false);
                        subnetEdit.setEnabled(false);
                        gatewayEdit.setEnabled(false);
                    }
                    else {
                        ipEdit.setEnabled(true);
                        subnetEdit.setEnabled(true);
                        gatewayEdit.setEnabled(true);
                    }
                    break;
                default: break;
            }
        }
    };

}
